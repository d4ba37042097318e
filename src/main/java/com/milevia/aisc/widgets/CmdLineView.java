/*
 * A console-style Android view: a list shows the history of typed commands and their replies, and
 * its last row is always an input field. A line entered there is first echoed as a sent entry.
 * Exact help or parameter queries are then answered locally from the constant tables; any other
 * line goes to the OnEditorListener. Callers push device replies through addResponseMsg and
 * addErrorMsg. The view and its adapter share cmdLineBeanList and isHidden, and each change is
 * followed by notifyDataSetChanged so the list is rebound.
 */
package com.milevia.aisc.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milevia.aisc.R;
import com.milevia.aisc.bean.CmdLineBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 命令行视图
 **/
public class CmdLineView extends LinearLayout {

    /**
     * Shown in yellow when the whole input equals "-help", ignoring case; it lists the local
     * queries matched in the editor callback.
     */
    private static final String HELP = "-help st/hk [查询主控命令]\n" +
            "-help bt [查询蓝牙命令]\n" +
            "-params <st/hk> [查询ST/HK主控可配置参数]\n" +
            "-params app <hk> [查询主控下app可配置参数]";

    /**
     * Shown for both "-help st" and "-help hk"; the two queries share one branch and get identical
     * text.
     */
    private static final String CMDS_STM = "BEEP SHORT/LONG [蜂鸣器短/长鸣]\n" +
            "DEL CFG [删除电机参数配置文件]\n" +
            "FATFS MKFS [文件系统全盘格式化]\n" +
            "FLASH READ/CLEAR <ADDR> <SIZE> [外部flash指定起始地址和长度读取/擦写]\n" +
            "KEY OPN/CLS/STP [按键OPN/CLS/STP]\n" +
            "LOAD <FILENAME> [加载保存在flash中的道闸参数，文件名<FILENAME>]\n" +
            "LOG OFF/BT/UART <TIME> [关闭日志输出/指定日志输出到/蓝牙串口,TIME为时间值(秒)]\n" +
            "MEM RAM <ADDR> <SIZE> [片内RAM指定起始地址和长度读取]\n" +
            "PRT <NAME> [查询参数(可同时查询多组，回复时每组以\r\n分隔)]\n" +
            "SET <NAME> <VALUE> [设置参数(例: set cfg.DnDecAng=30)]\n" +
            "READ <LOG> <DATE> [遍历文件系统根/日志目录;读取某一天的日志文件 例(211214) 年月日]\n" +
            "REBOOT CPU1/CPU2 [CPU1/CPU2重启(不断电)]\n" +
            "RESET CPU2/CFG [CPU2(断电重置)/恢复默认参数]\n" +
            "SAVE <FILENAME> [以文件名<FILENAME>将道闸参数保存在flash中]\n" +
            "SYNCTIME DELTA/<TIME> <TIME> [设置时间，TIME为时间值(秒)，正值加时间，负值减时间/yyyy-mm-dd hh:mm:ss长时间格式]\n" +
            "TEST RTC/FLASH [测试RTC/FLASH是否正常]\n" +
            "UPGRADE CPU1/CPU2 BT [蓝牙升级CPU1/CPU2] \n" +
            "VERSION CPU1/CPU2/RTC [查询CPU1/CPU2/RTC型号]";
    /**
     * Shown for the exact query "-help bt".
     */
    private static final String CMDS_BT = "reboot cpu1/cpu2 [重启cpu1/cpu2]\n" +
            "discnt [断开连接]\n" +
            "set blockcur/ovprocur <VALUE> [设置CPU2保存的遇阻反弹电流值整数(0-10)/设置CPU2保存的过流保护电流值整数(0-10)]";

    /**
     * Shown for the exact query "-params st"; each line holds a parameter name, its meaning, its
     * default and its range.
     */
    private static final String PARAMS_STM = "cfg.DnDecAng [落杆减速角度,默认60 (0~90)]\n" +
            "cfg.DnLowAng [落杆低速角度(包含在减速角度内),默认10 (0~90)]\n" +
            "cfg.DnAccAng [落杆加速角度,默认60 (0~90)]\n" +
            "cfg.UpDecAng [抬杆减速角度,默认50 (0~90)]\n" +
            "cfg.UpLowAng [抬杆低速角度(包含在减速角度内),默认20 (0~90)]\n" +
            "cfg.UpAccAng [抬杆加速角度,默认500 (1~4000)]\n" +
            "cfg.UpMaxPlu [抬杆最大速度,默认2000 (1~4000)]\n" +
            "cfg.UpDecPlu [抬杆制动速度,默认1850 (1~4000)]\n" +
            "cfg.UpMinPlu [抬杆最小速度,默认500 (1~1000)]\n" +
            "cfg.DnMinPlu [落杆最小速度,默认500 (1~1000)]\n" +
            "cfg.BreakPlu [刹车占空比,默认60 (10~100)]\n" +
            "cfg.RevseTim [反向缓冲圈数,默认40 (0~100)]\n" +
            "cfg.BkAccCnt [遇阻反弹加速圈数,默认10 (0~50)]\n" +
            "cfg.ReverNum [上限后退圈数,默认8 (0~50)]\n" +
            "cfg.ForwdNum [下限前进圈数,默认8 (0~50)]\n" +
            "cfg.Dn2UpFlg [抬杆中可落杆,默认1 (1:FALSE 0:TRUE)]\n" +
            "cfg.BlockCur [遇阻反弹电流,默认8 (0~10)]\n" +
            "cfg.OvProCur [过流保护电流,默认10 (0~10)]\n" +
            "cfg.StopAdAg [落杆最后不进行AD检测的角度,默认10 (0~90)]\n" +
            "cfg.NoSgWtTm [无信号自动落杆时间,默认10000(ms)]\n" +
            "cfg.PsCrWtTm [过车落杆时间,默认500(ms)]\n" +
            "cfg.CoilOvTm [防砸压感超时时间,默认 60000(ms)]\n" +
            "cfg.UpStaPlu [抬杆启动速度,默认2000 (1~4000)]\n" +
            "cfg.DnStaPlu [落杆启动速度,默认2000 (1~4000)]\n" +
            "cfg.DnMaxPlu [落杆最大速度,默认3000 (1~4000)]\n" +
            "cfg.DnStudyM [下限学习模式,默认1 (1:FALSE 0:TRUE)]\n" +
            "cfg.UpStopPlu [锁闸功率,默认1000 (0~2000)]\n" +
            "cfg.StudyPlu [学习速度,默认400 (400~1000)]";

    /**
     * Shown for the exact query "-params hk".
     */
    private static final String PARAMS_HK = "CDD [落杆减速角度,默认30 (0~90)]\n" +
            "CDL [落杆低速角度(包含在减速角度内),默认10 (0~90)]\n" +
            "CDA [落杆加速角度,默认40 (0~90)]\n" +
            "CUD [抬杆减速角度,默认30 (0~90)]\n" +
            "CUL [抬杆低速角度(包含在减速角度内),默认10 (0~90)]\n" +
            "CUA [抬杆加速角度,默认20 (0~90)]\n" +
            "CUM [抬落最大速度,默认900 (1~4000)]\n" +
            "CUI [抬落最小速度,默认200 (1~1000)]\n" +
            "CUP [抬杆最小速度,默认300 (1~4000)]\n" +
            "CRV [上限后退圈数,默认8 (0~50)]\n" +
            "CFR [下限前进圈数,默认8 (0~50)]\n" +
            "CDU [抬杆中可落杆,默认1 (1:FALSE 0:TRUE)]\n" +
            "CDS [只学习下限位,默认1 (1:FALSE 0:TRUE)]\n" +
            "CNS [无信号自动落杆时间,默认10000 (0~65000)ms]\n" +
            "CPC [过车落杆时间,默认500 (0~65000)ms]\n" +
            "CCO [防砸压感超时时间,默认60000 (0~65000)ms]\n" +
            "CUS [锁闸功率,默认0 (0~2000)]";

    /**
     * Shown only for the exact query "-params app hk", which HELP writes as "-params app <hk>".
     */
    private static final String PARAMS_APP_HK = "ALG [日志循环保存天数,默认20(天)]\n" +
            "AEG [左右舵机,默认0 (0:右机 1:左机)]\n" +
            "AMD [业务模式,默认1 (0:一车一杆 1:流量计数)]";

    /**
     * Shown for the exact query "-params app" with nothing after it.
     */
    private static final String PARAMS_APP = "app.logsvd [日志循环保存天数,默认20(天)]\n" +
            "app.shut [紧急停机状态,默认0 (0:FALSE 1:TRUE)]\n" +
            "app.bmode [业务模式,默认1 (0:一车一杆 1:流量计数)]\n" +
            "app.mac [主控MAC地址]\n" +
            "app.hard [硬件状态]\n" +
            "app.engine [左右舵机,默认0 (0:右机 1:左机)]";

    /**
     * Opaque ARGB text colours: red for errors, white for sent lines, green for responses, yellow
     * for help and magenta for parameter lists.
     */
    private static final int COLOR_ERROR = 0XFFFF0000;
    private static final int COLOR_SEND = 0XFFFFFFFF;
    private static final int COLOR_RESP = 0XFF00FF00;
    private static final int COLOR_TIP = 0XFFFFFF00;
    private static final int COLOR_PARAMS = 0XFFFF00FF;

    // Message types: sent lines show the prompt symbol, received lines do not
    private static final int MSG_TYPE_SEND = 0;
    private static final int MSG_TYPE_RECEIVE = 1;

    /**
     * Message history in display order; the adapter maps position i to element i and adds one
     * extra row for the input. The ListView reads this list during layout, so it should only
     * change on the UI thread and be followed by notifyDataSetChanged.
     */
    private List<CmdLineBean> cmdLineBeanList = new ArrayList<>();
    private MsgAdapter msgAdapter;
    private ListView msgList;
    private OnEditorListener onEditorListener;
    /**
     * Starts true and changes only through the setVisibility override; while true, the input row
     * drops focus on each bind instead of requesting it.
     */
    private boolean isHidden = true;

    private Context mContext;

    /**
     * Inflates layout_cmd_view into this layout, which must contain a ListView with id list_msg.
     * The adapter is attached here, so the input row is shown even while the history is empty.
     */
    public CmdLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_cmd_view, this);
        msgList = this.findViewById(R.id.list_msg);
        msgAdapter = new MsgAdapter();
        msgList.setAdapter(msgAdapter);
    }

    /**
     * Appends a green entry without the prompt symbol and rebinds the list.
     */
    public void addResponseMsg(String msg) {
        CmdLineBean responseBean = new CmdLineBean();
        responseBean.setMsg(msg);
        responseBean.setColor(COLOR_RESP);
        responseBean.setType(MSG_TYPE_RECEIVE);
        cmdLineBeanList.add(responseBean);
        msgAdapter.notifyDataSetChanged();
        // Index size() is the input row, one past the last message, so scrolling there keeps the
        // new message and the prompt in view.
        msgList.smoothScrollToPosition(cmdLineBeanList.size());
    }

    /**
     * Same as addResponseMsg except that the text is red.
     */
    public void addErrorMsg(String msg) {
        CmdLineBean errorBean = new CmdLineBean();
        errorBean.setMsg(msg);
        errorBean.setColor(COLOR_ERROR);
        errorBean.setType(MSG_TYPE_RECEIVE);
        cmdLineBeanList.add(errorBean);
        msgAdapter.notifyDataSetChanged();
        msgList.smoothScrollToPosition(cmdLineBeanList.size());
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any value other than VISIBLE, including INVISIBLE and GONE, counts as hidden. The rebind
        // that follows makes the input row clear or request focus to match.
        isHidden = visibility == VISIBLE ? false : true;
        msgAdapter.notifyDataSetChanged();
    }

    /**
     * Receives each entered line that no local query matched; when it is null such lines are only
     * echoed.
     */
    public void setOnEditorListener(OnEditorListener onEditorListener) {
        this.onEditorListener = onEditorListener;
    }

    /**
     * Two row kinds: positions below the history size are messages, and the single position equal
     * to the size is the editable prompt.
     */
    private class MsgAdapter extends BaseAdapter {

        private static final int ITEM_VIEW_TYPE_MSG = 0;
        private static final int ITEM_VIEW_TYPE_EDIT = 1;
        private static final int VIEW_TYPE_COUNT = 2;

        @Override
        public int getCount() {
            // One more than the history size. For example, 3 messages give a count of 4: positions
            // 0 to 2 are messages and position 3 is the input.
            return cmdLineBeanList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return cmdLineBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position is the input row, and it moves down by one each time an entry
            // is appended.
            if (position == cmdLineBeanList.size()) {
                return ITEM_VIEW_TYPE_EDIT;
            } else {
                return ITEM_VIEW_TYPE_MSG;
            }
        }

        @Override
        public int getViewTypeCount() {
            // With two view types the ListView recycles message rows and input rows separately, so
            // a recycled convertView always carries the holder that matches its row type.
            return VIEW_TYPE_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemViewType = getItemViewType(position);

            MsgHolder msgHolder = null;
            EditHolder editHolder = null;
            // A new row is inflated and its child views are cached in a tag holder; a recycled row
            // reuses that holder and skips findViewById.
            if (convertView == null) {
                if (itemViewType == ITEM_VIEW_TYPE_MSG) {
                    msgHolder = new MsgHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_msg_item, null);
                    msgHolder.tv_symbol = convertView.findViewById(R.id.tv_symbol);
                    msgHolder.tv_msg = convertView.findViewById(R.id.tv_msg);
                    convertView.setTag(msgHolder);
                } else {
                    editHolder = new EditHolder();
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_msg_edit_item, null);
                    editHolder.et_edit = convertView.findViewById(R.id.et_edit);
                    convertView.setTag(editHolder);
                }
            } else {
                if (itemViewType == ITEM_VIEW_TYPE_MSG) {
                    msgHolder = (MsgHolder) convertView.getTag();
                } else {
                    editHolder = (EditHolder) convertView.getTag();
                }
            }
            if (itemViewType == ITEM_VIEW_TYPE_MSG) {
                msgHolder.tv_msg.setText(cmdLineBeanList.get(position).getMsg());
                msgHolder.tv_msg.setTextColor(cmdLineBeanList.get(position).getColor());
                // Only sent entries show the prompt symbol; received, error, help and parameter
                // entries hide it with GONE, so it takes no space.
                if (cmdLineBeanList.get(position).getType() == MSG_TYPE_SEND) {
                    msgHolder.tv_symbol.setVisibility(VISIBLE);
                } else {
                    msgHolder.tv_symbol.setVisibility(GONE);
                }
            } else {
                EditText et_edit = editHolder.et_edit;
                // Focus follows the visibility recorded by setVisibility. The request is posted
                // 100 ms later rather than made during this bind.
                if (isHidden) {
                    et_edit.clearFocus();
                } else {
                    et_edit.postDelayed(() -> {
                        et_edit.requestFocus();
                    }, 100);
                }

                // The listener is set again on every bind of the input row, replacing the previous
                // one on a recycled EditText.
                editHolder.et_edit.setOnEditorActionListener((textView, actionId, event) -> {
                    // Only Enter and the keyboard's action button (no key event) are consumed;
                    // other keys return false so the default handling still applies.
                    if (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // A hardware Enter delivers ACTION_DOWN and then ACTION_UP. Only ACTION_UP
                        // runs the command, but both return true, so one key press submits once. A
                        // soft-keyboard action arrives with a null event and runs at once.
                        if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                            String editMsg = textView.getText().toString();
                            // Empty input is consumed with nothing recorded, so pressing Enter on
                            // a blank prompt does nothing.
                            if (editMsg.isEmpty()) return true;
                            // The typed line is always echoed first, so local help text appears
                            // just after the query that asked for it.
                            CmdLineBean cmdLineBean = new CmdLineBean();
                            cmdLineBean.setMsg(editMsg);
                            cmdLineBean.setColor(COLOR_SEND);
                            cmdLineBean.setType(MSG_TYPE_SEND);
                            cmdLineBeanList.add(cmdLineBean);

                            msgAdapter.notifyDataSetChanged();
                            // The field is cleared after its text has been copied into editMsg, so
                            // the dispatch below still sees the full command.
                            et_edit.setText("");
                            msgList.smoothScrollToPosition(cmdLineBeanList.size());
                            // Focus is asked for again after the rebind caused by
                            // notifyDataSetChanged, so the prompt stays ready for the next
                            // command.
                            et_edit.postDelayed(() -> {
                                et_edit.requestFocus();
                            }, 100);

                            // Matching compares the whole string, ignoring case: "-HELP BT"
                            // selects CMDS_BT, while "-help bt " with a trailing space or doubled
                            // spaces matches no branch and is forwarded to the listener.
                            if (editMsg.equalsIgnoreCase("-help")) {
                                CmdLineBean helpBean = new CmdLineBean();
                                helpBean.setMsg(HELP);
                                helpBean.setColor(COLOR_TIP);
                                helpBean.setType(MSG_TYPE_RECEIVE);
                                cmdLineBeanList.add(helpBean);
                                msgAdapter.notifyDataSetChanged();
                            } else if (editMsg.equalsIgnoreCase("-help st") || editMsg.equalsIgnoreCase("-help hk")) {
                                CmdLineBean helpBean = new CmdLineBean();
                                helpBean.setMsg(CMDS_STM);
                                helpBean.setColor(COLOR_TIP);
                                helpBean.setType(MSG_TYPE_RECEIVE);
                                cmdLineBeanList.add(helpBean);
                                msgAdapter.notifyDataSetChanged();
                            } else if (editMsg.equalsIgnoreCase("-help bt")) {
                                CmdLineBean helpBean = new CmdLineBean();
                                helpBean.setMsg(CMDS_BT);
                                helpBean.setColor(COLOR_TIP);
                                helpBean.setType(MSG_TYPE_RECEIVE);
                                cmdLineBeanList.add(helpBean);
                                msgAdapter.notifyDataSetChanged();
                            }else if (editMsg.equalsIgnoreCase("-params st")) {
                                CmdLineBean helpBean = new CmdLineBean();
                                helpBean.setMsg(PARAMS_STM);
                                helpBean.setColor(COLOR_PARAMS);
                                helpBean.setType(MSG_TYPE_RECEIVE);
                                cmdLineBeanList.add(helpBean);
                                msgAdapter.notifyDataSetChanged();
                            }else if (editMsg.equalsIgnoreCase("-params hk")) {
                                CmdLineBean helpBean = new CmdLineBean();
                                helpBean.setMsg(PARAMS_HK);
                                helpBean.setColor(COLOR_PARAMS);
                                helpBean.setType(MSG_TYPE_RECEIVE);
                                cmdLineBeanList.add(helpBean);
                                msgAdapter.notifyDataSetChanged();
                            } else if (editMsg.equalsIgnoreCase("-params app")) {
                                CmdLineBean helpBean = new CmdLineBean();
                                helpBean.setMsg(PARAMS_APP);
                                helpBean.setColor(COLOR_PARAMS);
                                helpBean.setType(MSG_TYPE_RECEIVE);
                                cmdLineBeanList.add(helpBean);
                                msgAdapter.notifyDataSetChanged();
                            } else if (editMsg.equalsIgnoreCase("-params app hk")) {
                                CmdLineBean helpBean = new CmdLineBean();
                                helpBean.setMsg(PARAMS_APP_HK);
                                helpBean.setColor(COLOR_PARAMS);
                                helpBean.setType(MSG_TYPE_RECEIVE);
                                cmdLineBeanList.add(helpBean);
                                msgAdapter.notifyDataSetChanged();
                            } else {
                                if (onEditorListener != null) {
                                    onEditorListener.onEditor(editMsg);
                                }
                            }
                        }
                        // Every Enter or action-button event is consumed here, even a key-down
                        // that did no work.
                        return true;
                    }
                    // Other key codes fall through to the EditText's default handling.
                    return false;
                });
            }
            return convertView;
        }

        /**
         * Cached child views of a message row: the prompt symbol and the message text.
         */
        class MsgHolder {
            TextView tv_symbol;
            TextView tv_msg;
        }

        class EditHolder {
            /**
             * Cached EditText of the single input row.
             */
            EditText et_edit;
        }
    }

    /**
     * Called from the editor action callback, which runs on the UI thread, with the raw typed
     * line. The receiver is expected to send the command and later report the result through
     * addResponseMsg or addErrorMsg.
     */
    public interface OnEditorListener {
        void onEditor(String editMsg);
    }

}
