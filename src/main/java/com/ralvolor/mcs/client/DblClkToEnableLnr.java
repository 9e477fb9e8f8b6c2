/*
 * A mouse listener, shared through one static instance, that switches a component between enabled
 * and disabled when it is double-clicked with any button other than the left one. When the click
 * enables the component, it also requests focus for it.
 */
package com.ralvolor.mcs.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

/**
 * 在双击的时候禁用组件
 * 
 */
public class DblClkToEnableLnr extends MouseAdapter {
    /**
     * 防止外部生成本类对象。
     */
    private DblClkToEnableLnr() {
        super();
    }

    /**
     * 外部想使用双击键禁用组件的fashion时，可用此值。
     */
    public static final MouseListener single = new DblClkToEnableLnr();

    /**
     * 双击事件触发组件禁用(若组件原处于禁用状态则会被启用)。
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && !SwingUtilities.isLeftMouseButton(e)) {
            boolean old = e.getComponent().isEnabled();
            e.getComponent().setEnabled(!old);
            /*
             * 将文本域设为可用后，焦点将停留在其父组件容器中，必须再触动一次其上的某个组件
             */
            if (!old) {
                e.getComponent().requestFocus();
            }
        }
    }
}
