/*
 * Describes one line identified by a non-null number string, with the indexes of its first and
 * last cells, its layer count and its blocked column characters. Lines sort by comparing their
 * number strings.
 */
package com.ralvolor.mcs.data;

/**
 * 一条线
 *
 */
public class Line implements Comparable {

    private final String no;
    private int indexStartColumn;//第一个格子索引
    private int indexEndColumn;//最后一个格子索引
    private int cntLayer;//层数

    /**
     * One char per blocked column, taken from the string passed to setExcludeCellsString; a null
     * string clears it.
     */
    private char[] excludeCells;//屏蔽的列号


    public Line(String no) {
        if (no == null) {
            throw new IllegalArgumentException("no can't be null");
        }
        this.no = no;
    }

    public String getNo() {
        return no;
    }

    public String toString() {
        return no.toString();
    }

    public void setIndexStartColumn(int index) {
        indexStartColumn = index;
    }

    public void setIndexEndColumn(int index) {
        indexEndColumn = index;
    }

    public int getIndexStartColumn() {
        return indexStartColumn;
    }

    public int getIndexEndColumn() {
        return indexEndColumn;
    }

    public void setCntLayer(int cnt) {
        cntLayer = cnt;
    }

    public int getCntLayer() {
        return cntLayer;
    }


    //按线号从小到大排序
    public int compareTo(Object o) {
        // Plain string order, so "10" sorts before "9"; a non-Line argument throws
        // ClassCastException.
        return no.compareTo(((Line) o).no);
    }

    /**
     * 设置屏蔽的列号
     *
     */
    public void setExcludeCellsString(String excludeCells) {
        this.excludeCells = excludeCells != null ? excludeCells.toCharArray() : null;
    }

    public char[] getExcludeCells() {
        return excludeCells;
    }


}
