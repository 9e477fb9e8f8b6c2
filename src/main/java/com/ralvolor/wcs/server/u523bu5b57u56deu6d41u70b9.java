/*
 * Monitors one conveyor point over PLC signals and asks MES for a task once its barcode is ready.
 * adviseData stores flags, weights and four barcode parts as signals arrive, and keeps the chain's
 * availAhead flag in line with the 有货 signal. checkState joins the parts into 条码. 定期请求管理系统处理数据
 * sends the 回流满框请求 to MES at most once per 60 seconds, passing the previous device's 上料批次号. Saved
 * state adds height and materialType after the parent's data.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class u523bu5b57u56deu6d41u70b9 extends TransDevice<Chain> {

    /**
     * Message table passed to getError for the error signal; a null result skips emitError.
     */
    static final String[] ERROR = { null, "急停", "未知" };
    /**
     * Starts at 0, so the first periodic call always passes the 60-second gate.
     */
    protected volatile long 最近向MES请求任务时间;
    // 请求
    boolean 回流满框请求 = false;
    // 有货
    boolean 有货 = false;
    // 是否禁用条码
    boolean 是否禁用条码 = false;
    // 实时重量
    double 回流实时重量 = 0;
    // 回流满框重量
    double 回流满框重量 = 0;
    // 条码
    String 条码 = "";
    /**
     * Barcode from the previous checkState call, used to detect changes and shown in the status
     * table.
     */
    String last_上次条码 = "";
    /**
     * num1 to num4 hold the text of signals 条码1 to 条码4 and are joined in order by checkState.
     */
    String num1 = "";
    String num2 = "";
    String num3 = "";
    String num4 = "";
    Position p_full;
    Position p_empty;
    Position p_pull;
    int plcaddress;

    public u523bu5b57u56deu6d41u70b9(String id) {
        super(new Chain(id));
        instQueue = new Queue<>();
    }

    @Override
    public void checkState() {
        Chain i = device;
        last_上次条码 = 条码;
        条码 = num1 + num2 + num3 + num4;
        if (!last_上次条码.equals(条码))
            debug(i.getID() + "条码：" + 条码);
    }

    @Override
    public void 定期请求管理系统处理数据() {
        未自动生成任务原因 = null;
        Chain i = this.device;
        // A negative dTime, from the clock moving back, skips the wait; e.g. a request at t and a
        // call at t+30000 gives 30000 and returns.
        long dTime = System.currentTimeMillis() - 最近向MES请求任务时间;
        if (dTime < 60000 && dTime >= 0) {
            未自动生成任务原因 = "离最近向MES请求任务间隔不足60秒";
            return;
        }
        // Needs the request bit, goods ahead (set from 有货) and a non-blank barcode.
        if (回流满框请求 && i.isAvailAhead() && !("".equals(条码.trim()))) {
            System.out.println(i.getID() + "回流满框请求，后续不再请求");
            debug(i.getID() + "回流满框请求，后续不再请求");
            // The previous device must be of this type, or the cast throws ClassCastException.
            u523bu5b57u4e0au6599u70b9 previous = (u523bu5b57u4e0au6599u70b9) getPrevious();
            debug(i.getID() + "：回流满框请求getPrevious()=" + getPrevious() + ",上料批次号=" + previous.上料批次号
                    + ",条码=" + 条码 + ",回流满框重量=" + 回流满框重量);
            String stationnum = getID();
            // The flag and timestamp change only when recvMesMessage returns true; otherwise the
            // reason stays null and the next cycle retries without waiting 60 seconds.
            if (recvMesMessage(HttpClientUtil.callMesService(10, new Object[] { stationnum, "7", 回流满框重量, 0,
                    条码, previous.上料批次号 }), "回流满框请求", "")) {
                回流满框请求 = false;
                最近向MES请求任务时间 = System.currentTimeMillis();
                未自动生成任务原因 = "";
            }

        }
    }

    @Override
    public void 定期上报Mes库存() {
    }

    @Override
    protected void adviseData(String szAddr, String signal, Variant oldValue, Variant newValue) {
        Chain s = this.device;
        int dwValue = newValue.iValue;
        int dwOldValue = oldValue.iValue;
        if (debug >= 3)
            debug("信号 " + signal + " 当前值＝" + dwValue);
        if ("回流满框请求" == signal) {
            // Only bit 0 of the value counts.
            回流满框请求 = (dwValue & 0x1) == 1;

        } else if ("有货" == signal) {
            有货 = (dwValue & 0x1) == 1;
            if ((dwValue & 0x1) == 1) {
                // The periodic request reads this through isAvailAhead.
                s.setAvailAhead(true);
            } else {
                s.setAvailAhead(false);
            }
        } else if ("是否禁用条码" == signal) {
            是否禁用条码 = (dwValue & 0x1) == 1;
        } else if ("回流实时重量" == signal) {
            // Weights arrive as integers and are stored as doubles.
            回流实时重量 = dwValue;
        } else if ("回流满框重量" == signal) {
            回流满框重量 = dwValue;
        } else if ("条码1" == signal) {
            num1 = stringToascii(dwValue);

        } else if ("条码2" == signal) {
            num2 = stringToascii(dwValue);
        } else if ("条码3" == signal) {
            num3 = stringToascii(dwValue);
        } else if ("条码4" == signal) {
            num4 = stringToascii(dwValue);
        } else if ("error" == signal) {
            String msg = getError(ERROR, dwValue);
            s.setErrorMsg(msg);
            if (msg != null)
                dso.emitError(s.getID(), msg);
            // MES is told only when the error code changes, not on every repeat.
            if (dwOldValue != dwValue)// 数值改变。向MES汇报
                dataChangedToMes(s.getID(), szAddr, String.valueOf(dwValue), "");
        } else {
            // Signals not matched here go to the parent handler.
            super.adviseData(signal, oldValue, newValue);
        }
    }

    @Override
    public String 获取详细状态信息() {
        StringBuffer sb = new StringBuffer("<table border=1>");
        sb.append("<caption>").append(getID());
        sb.append("<tr bgcolor=gray><th>监视项<th>当前值");

        sb.append("<tr><td>回流满框请求<td>").append(回流满框请求);
        sb.append("<tr><td>有货<td>").append(有货);
        sb.append("<tr><td>是否禁用条码<td>").append(是否禁用条码);
        sb.append("<tr><td>回流实时重量<td>").append(回流实时重量);
        sb.append("<tr><td>回流满框重量<td>").append(回流满框重量);
        sb.append("<tr><td>条码<td>").append(条码).append("(上次为").append(last_上次条码).append(")");
        return sb.toString();
    }

    @Override
    public void 保存状态到文件(java.io.ObjectOutputStream oos) throws IOException {
        super.保存状态到文件(oos);
        oos.writeInt(height);
        // The 3 acts as a length marker; restore reads materialType only when this is above 0, so
        // write and read order must match.
        oos.writeInt(3);
        oos.writeObject(materialType);
    }

    @Override
    public void 从文件中恢复状态(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
        super.从文件中恢复状态(ois);
        height = ois.readInt();
        int len = ois.readInt();
        if (len > 0)
            materialType = (String) ois.readObject();
    }

    @Override
    public boolean isOnline() {
        return this.device.isOnline();
    }

    @Override
    public boolean isEmpty() {
        return this.device.isEmpty();
    }

    @Override
    public boolean isRunning() {
        if (super.isRunning())
            return true;

        // A chain with a set direction counts as running even when the parent reports idle.
        if (device.getDirection() != null)
            return true;
        return false;
    }
}
