/*
 * Reassembles framed packets from two separate byte streams, the frank stream and the serial
 * stream, each with its own buffer, and passes the decoded fields to the registered
 * SerialParseResult. parseData appends incoming bytes to that stream's buffer, cancels its pending
 * timeout and hands the buffer to parsefromData. That method then waits for more bytes,
 * resynchronises through findNextHeader, or consumes one frame and recurses on the rest. The
 * Handler clears a buffer 5000 ms after an incomplete frame unless more data arrives first.
 * Results are delivered only after setParseResult; release tears down the shared instance.
 */
package com.milevia.aisc.utils.serial;

import android.os.Handler;
import android.os.Message;

import com.clj.fastble.utils.HexUtil;
import com.felhr.utils.HexData;
import com.milevia.aisc.interfaces.SerialParseResult;
import com.milevia.aisc.utils.CRC16Util;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.LogUtils;

public class SerialParser {

    private static final String TAG = "SerialParser";

    /**
     * Separate timeout codes per stream, so cancelling one stream's clear never affects the other
     * stream.
     */
    private static final int MSG_RECEIVER_TIME_OUT_FRANK = 0;
    private static final int MSG_RECEIVER_TIME_OUT_SERIAL = 1;
    /**
     * Milliseconds an incomplete frame may stay buffered before the Handler discards it.
     */
    private static final int RECEIVER_TIME_OUT = 5000;

    /**
     * Mode byte written by SerialWriter and reported by findNextHeader when no frame could be
     * decoded.
     */
    public static final int DEFAULT_MODE = 0x1e;
    /**
     * Session reported for undecodable data; its value does not fit in the one-byte session field
     * of a real frame.
     */
    private static final int DEFAULT_SESSION = 0x101;

    private static SerialParser serialParser;

    private SerialParseResult parseResult;

    /**
     * Unconsumed bytes per stream, null when empty; both the parsing path and the Handler's
     * timeout write them.
     */
    private volatile byte[] tempSerialData;
    private volatile byte[] tempFrankData;

    /**
     * Bound to the Looper of the thread that first calls getInstance; its messages only clear
     * buffers and never parse.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RECEIVER_TIME_OUT_FRANK:
                    tempFrankData = null;
                    break;
                case MSG_RECEIVER_TIME_OUT_SERIAL:
                    tempSerialData = null;
                    break;
            }
        }
    };

    private SerialParser() {

    }

    /**
     * Lazily creates the shared instance; after release() nulls it, the next call builds a fresh
     * instance with a new Handler.
     */
    public static SerialParser getInstance() {
        if (serialParser == null) {
            synchronized (SerialParser.class) {
                if (serialParser == null) {
                    serialParser = new SerialParser();
                }
            }
        }
        return serialParser;
    }

    /**
     * Appends data to the chosen stream's buffer, e.g. a 10-byte remnant plus a 30-byte chunk
     * gives a 40-byte buffer. Null or empty data adds nothing but still reparses what is already
     * buffered.
     */
    public void parseData(byte[] data, boolean frankData) {
        if (data != null && data.length > 0) {
            if (frankData) {
                if (tempFrankData == null) {
                    tempFrankData = data;
                } else {
                    //将上次的残留数据跟本次数据合并再解析
                    byte[] combineData = new byte[tempFrankData.length + data.length];
                    System.arraycopy(tempFrankData, 0, combineData, 0, tempFrankData.length);
                    System.arraycopy(data, 0, combineData, tempFrankData.length, data.length);
                    tempFrankData = combineData;
                }
                //串口接收时，先移除延迟超时清空操作
            } else {
                if (tempSerialData == null) {
                    tempSerialData = data;
                } else {
                    //将上次的残留数据跟本次数据合并再解析
                    byte[] combineData = new byte[tempSerialData.length + data.length];
                    System.arraycopy(tempSerialData, 0, combineData, 0, tempSerialData.length);
                    System.arraycopy(data, 0, combineData, tempSerialData.length, data.length);
                    tempSerialData = combineData;
                }
            }
        }

        // Cancels the pending clear so bytes arriving within 5000 ms extend the partial frame;
        // parsefromData schedules it again if the frame is still incomplete.
        if (mHandler != null) {
            if (frankData) {
                mHandler.removeMessages(MSG_RECEIVER_TIME_OUT_FRANK);
            } else {
                mHandler.removeMessages(MSG_RECEIVER_TIME_OUT_SERIAL);
            }
        }
        parsefromData(frankData, frankData ? tempFrankData : tempSerialData);
    }


    /**
     * Clears only the serial buffer; the frank buffer and any pending timeout are left untouched.
     */
    public void resetData() {
        tempSerialData = null;
    }

    //释放当前解析类，用于切换解析结果类型
    public void release() {
        parseResult = null;
        tempSerialData = null;
        tempFrankData = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // With the Handler gone, the null checks elsewhere skip timeout scheduling on this
        // released instance.
        mHandler = null;
        serialParser = null;
    }

    /**
     * Decodes at most one frame from the front of tempData and recurses on the remainder, so
     * several frames in one chunk are dispatched in order. Layout: magic 0x02 at 0, id 1-2, src
     * 3-10, dst 11-18, total length incl. CRC 19-20, protocol 21, mode 22, package type 23,
     * session 24, body from 25, CRC in the last two bytes.
     */
    private void parsefromData(boolean frankData, byte[] tempData) {
        if (tempData == null || tempData.length == 0) {
            return;
        }

        // Bytes not starting with the magic value are skipped up to the next 0x02.
        if (tempData[0] != 0x02) {
            findNextHeader(frankData, tempData);
            return;
        }

        // At least 21 bytes are needed before the length field at offsets 19-20 can be read.
        if (tempData.length < 21) {
            //广播指令接收信息接收不全，等待超时清空缓存
            if (null != mHandler) {
                if (frankData) {
                    mHandler.sendEmptyMessageDelayed(MSG_RECEIVER_TIME_OUT_FRANK, RECEIVER_TIME_OUT);
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_RECEIVER_TIME_OUT_SERIAL, RECEIVER_TIME_OUT);
                }
            }
            return;
        }

        byte[] temp = new byte[2];
        System.arraycopy(tempData, 19, temp, 0, 2);
        int length = CommonUtil.byteArray2int(temp);
        LogUtils.d(TAG, "length -->> " + length + " // " + tempData.length);

        // A length below 2 leaves no room for the CRC, so this header is treated as false and
        // skipped.
        if (length > 65535 || length < 2) {
            findNextHeader(frankData, tempData);
            return;
        }

        // The buffer is kept; the next parseData call cancels this timeout and retries with the
        // extra bytes.
        if (tempData.length < length) {
            //协议长度未全部读满，等待超时清空缓存
            if (null != mHandler) {
                if (frankData) {
                    mHandler.sendEmptyMessageDelayed(MSG_RECEIVER_TIME_OUT_FRANK, RECEIVER_TIME_OUT);
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_RECEIVER_TIME_OUT_SERIAL, RECEIVER_TIME_OUT);
                }
            }
            return;
        }

        // CRC-1021 over bytes 0 to length-3 must equal the final two bytes, matching how
        // SerialWriter appends it. On mismatch the leading 0x02 is treated as payload and scanning
        // resumes after it.
        byte[] crcBytes = new byte[2];
        System.arraycopy(tempData, length - 2, crcBytes, 0, 2);

        byte[] crcData = new byte[length - 2];
        System.arraycopy(tempData, 0, crcData, 0, crcData.length);

        if (CRC16Util.getCRC1021(crcData) != CommonUtil.byteArray2int(crcBytes)) {
            findNextHeader(frankData, tempData);
            return;
        }

        //magic为固定值
        byte[] magicData = new byte[1];
        System.arraycopy(tempData, 0, magicData, 0, 1);
        LogUtils.d(TAG, "magic -->> " + HexData.hexToString(magicData));

        //id为分为2片帧 范围为0-65535
        byte[] idData = new byte[2];
        System.arraycopy(tempData, 1, idData, 0, 2);
        LogUtils.d(TAG, "id -->> " + HexData.hexToString(idData) + "| value=" + CommonUtil.byteArray2int(idData));

        //srcRFIT地址 与dst地址互斥,MCUID和serial number合并
        byte[] srcData = new byte[8];
        System.arraycopy(tempData, 3, srcData, 0, 8);
        LogUtils.d(TAG, "src -->> " + HexData.hexToString(srcData));

        //dstRFIT地址，与srcRFIT地址互斥，通过判断0xffffffffffffffff来判断是否填充dst地址
        byte[] dstData = new byte[8];
        System.arraycopy(tempData, 11, dstData, 0, 8);
        LogUtils.d(TAG, "dst -->> " + HexData.hexToString(dstData));

        //protocol为固定值
        byte[] proData = new byte[1];
        System.arraycopy(tempData, 21, proData, 0, 1);
        LogUtils.d(TAG, "protocol -->> " + HexData.hexToString(proData));

        //mode:红外发射模式
        byte[] modeData = new byte[1];
        System.arraycopy(tempData, 22, modeData, 0, 1);
        int mode = CommonUtil.byte2int(modeData[0]);
        LogUtils.d(TAG, "mode -->> " + mode);

        //packagetype:数据类型
        byte[] typeData = new byte[1];
        System.arraycopy(tempData, 23, typeData, 0, 1);
        LogUtils.d(TAG, "packagetype -->> " + HexData.hexToString(typeData));

        //session:session编号
        byte[] sessionData = new byte[1];
        System.arraycopy(tempData, 24, sessionData, 0, 1);
        LogUtils.d(TAG, "session -->> " + HexData.hexToString(sessionData));
        //输出完整一包数据中的结果信息后，剔除已解析的部分，继续解析剩余数据

        //正文内容数据长度
        int bodyLength = length - 27;
        if (bodyLength < 0) {
            findNextHeader(frankData, tempData);
            return;
        }

        byte[] bodyData = new byte[bodyLength];
        System.arraycopy(tempData, 25, bodyData, 0, bodyLength);

        LogUtils.d(TAG, "收到完整包数据内容 -->> " + HexData.hexToString(bodyData));

        try {
            // Types 0x20-0x25 drive firmware updates for cpu1, cpu2 and nbfw. For the even codes,
            // an empty body requests the file header and a non-empty one carries the result code
            // in its first byte. The odd codes request update data and pass the whole body.
            switch (typeData[0]) {
                case 0x20:
                    //cpu1升级指令回复——请求的头或者执行结果
                    if (bodyLength == 0) {
                        LogUtils.d(TAG, "请求cpu1文件头------->> ");
                        if (parseResult != null) {
                            parseResult.requestFileHeaderCpu1(sessionData[0]);
                        }
                    } else {
                        int code = CommonUtil.byte2int(bodyData[0]);
                        LogUtils.d(TAG, "cpu1升级结果------->> " + code);
                        //cpu1升级结果回复
                        if (parseResult != null) {
                            parseResult.onUpdateResultCpu1(sessionData[0], code);
                        }
                    }
                    break;
                case 0x21:
                    //请求cpu1升级数据
                    LogUtils.d(TAG, "请求cpu1升级数据 -->> " + HexData.hexToString(bodyData));
                    if (parseResult != null) {
                        parseResult.requestUpdateDataCpu1(sessionData[0], bodyData);
                    }
                    break;
                case 0x22:
                    //cpu2升级指令回复——请求的头或者执行结果
                    if (bodyLength == 0) {
                        LogUtils.d(TAG, "请求cpu2文件头------->> ");
                        if (parseResult != null) {
                            parseResult.requestFileHeaderCpu2(sessionData[0]);
                        }
                    } else {
                        int code = CommonUtil.byte2int(bodyData[0]);
                        LogUtils.d(TAG, "cpu2升级结果------->> " + code);
                        //cpu2升级结果回复
                        if (parseResult != null) {
                            parseResult.onUpdateResultCpu2(sessionData[0], code);
                        }
                    }
                    break;
                case 0x23:
                    //请求cpu2升级数据
                    LogUtils.d(TAG, "请求cpu2升级数据 -->> " + HexData.hexToString(bodyData));
                    if (parseResult != null) {
                        parseResult.requestUpdateDataCpu2(sessionData[0], bodyData);
                    }
                    break;
                case 0x24:
                    //nbfw升级指令回复——请求的头或者执行结果
                    if (bodyLength == 0) {
                        LogUtils.d(TAG, "请求nbfw文件头------->> ");
                        if (parseResult != null) {
                            parseResult.requestFileHeaderNBFW(sessionData[0]);
                        }
                    } else {
                        int code = CommonUtil.byte2int(bodyData[0]);
                        LogUtils.d(TAG, "nbfw升级结果------->> " + code);
                        //nbfw升级结果回复
                        if (parseResult != null) {
                            parseResult.onUpdateResultNBFW(sessionData[0], code);
                        }
                    }
                    break;
                case 0x25:
                    //请求nbfw升级数据
                    LogUtils.d(TAG, "请求nbfw升级数据 -->> " + HexData.hexToString(bodyData));
                    if (parseResult != null) {
                        parseResult.requestUpdateDataNBFW(sessionData[0], bodyData);
                    }
                    break;
                case 0x09:
                    //结果回复—hex透传(gps本身上报数据)，需要进行特别处理
                    LogUtils.d(TAG, "09透传H5 -->> " + HexUtil.formatHexString(bodyData));
                    if (parseResult != null) {
                        parseResult.onResult(frankData, CommonUtil.byte2int(sessionData[0]), mode,
                                "0", "[09hexdata]" + HexUtil.formatHexString(bodyData));
                    }
                    break;
                default:
                    //地址挂号和广播指令或者电子签回复，都直接输出数据内容
                    if (frankData) {
                        String result = new String(bodyData, "UTF-8");
                        LogUtils.d(TAG, "frank result -->> " + result);

                        if (parseResult != null) {
                            parseResult.onResult(frankData, CommonUtil.byte2int(sessionData[0]), mode,
                                    "0", result);
                        }
                    } else {
                        //广播指令或者点签回复结果
                        byte[] fidData = new byte[4];
                        System.arraycopy(bodyData, 0, fidData, 0, 4);
                        String fid = new String(fidData);
                        String result = "";
                        if (bodyLength > 10) {
                            byte[] resultData = new byte[length - 37];
                            System.arraycopy(tempData, 31, resultData, 0, resultData.length);
                            result = new String(resultData, "UTF-8");
                        }
                        LogUtils.d(TAG, "rfid result -->> " + fid + " // " + result);

                        if (parseResult != null) {
                            parseResult.onResult(frankData, CommonUtil.byte2int(sessionData[0]), mode,
                                    fid, result);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (parseResult != null) {
                if (frankData) {
                    parseResult.onResult(frankData, CommonUtil.byte2int(sessionData[0]), mode,
                            "2", "Parse Exception");
                } else {
                    parseResult.onResult(frankData, CommonUtil.byte2int(sessionData[0]), mode,
                            "0002", "Parse Exception");
                }
            }
        }

        //判断当前数据是否全部移除
        if (tempData.length - length == 0) {
            if (frankData) {
                tempFrankData = null;
            } else {
                tempSerialData = null;
            }

            LogUtils.d(TAG, "全部解析完 -->> ");
        } else {
            byte[] newData = new byte[tempData.length - length];
            System.arraycopy(tempData, length, newData, 0, newData.length);
            if (frankData) {
                tempFrankData = newData;
            } else {
                tempSerialData = newData;
            }
            parsefromData(frankData, newData);
        }
    }

    //从剩余数据中查找标记位，找到后去头清空之前的数据再进行解析
    private void findNextHeader(boolean frankData, byte[] tempData) {
        for (int i = 0; i < tempData.length; i++) {
            if (tempData[i] == 0x02 && i > 0) {
                byte[] nextData = new byte[tempData.length - i];
                System.arraycopy(tempData, i, nextData, 0, nextData.length);
                if (frankData) {
                    tempFrankData = nextData;
                } else {
                    tempSerialData = nextData;
                }
                parsefromData(frankData, nextData);
                return;
            }
        }

        // No further header was found, so the buffer is dropped. An error is reported with
        // DEFAULT_SESSION and DEFAULT_MODE: "1" for frank and "0101" for serial.
        if (frankData) {
            tempFrankData = null;
        } else {
            tempSerialData = null;
        }

        if (parseResult != null) {
            if (frankData) {
                parseResult.onResult(frankData, DEFAULT_SESSION, DEFAULT_MODE,
                        "1", "unkonwn command!");
            } else {
                parseResult.onResult(frankData, DEFAULT_SESSION, DEFAULT_MODE,
                        "0101", "RFID write error!");
            }
        }
    }

    /**
     * Listener for every decoded frame; while it is null, frames are still consumed but their
     * results are discarded.
     */
    public void setParseResult(SerialParseResult result) {
        parseResult = result;
    }

}
