/*
 * Reassembles frames from a serial byte stream that may arrive split or merged, checks each one
 * and forwards the decoded payload to a GateParseCallback. Every chunk given to parseData is
 * appended to pendingData. parsefromData then consumes as many complete frames as it can and
 * recurses on any leftover bytes. When a frame is malformed, findNextHeader resyncs by dropping
 * bytes up to the next 0x55. An incomplete frame arms a 5-second Handler timeout that discards the
 * buffer unless more bytes arrive first. The one shared instance owns this buffer, so it can serve
 * only one byte stream, and results are dropped while no callback is set.
 */
package com.milevia.aisc.utils.stm32;

import android.os.Handler;
import android.os.Message;

import com.felhr.utils.HexData;
import com.milevia.aisc.interfaces.BaseGateParser;
import com.milevia.aisc.interfaces.GateParseCallback;
import com.milevia.aisc.utils.CRC16Util;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.LogUtils;

public class StmParser implements BaseGateParser {

    private static final String TAG = "SerialParser";

    /**
     * Session reported when a whole buffer is discarded without finding a frame, since no session
     * byte could be read in that case.
     */
    private static final int DEFAULT_SESSION = 0x0101;

    private GateParseCallback parseResult;

    private static StmParser instance;


    /**
     * Milliseconds an incomplete frame may wait for more bytes before the buffer is cleared.
     */
    private static final int RECEIVER_TIME_OUT = 5000;

    private static final int MSG_RECEIVER_TIME_OUT = 0;

    /**
     * Bytes received but not yet consumed as a complete frame. It always starts at the position
     * currently being parsed and is null when nothing is buffered.
     */
    private volatile byte[] pendingData;

    /**
     * Uses the no-argument Handler constructor, so it is bound to the Looper of the thread that
     * creates the singleton, and that thread must have one. The timeout only clears pendingData
     * and never reports anything to the callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RECEIVER_TIME_OUT:
                    pendingData = null;
                    break;
            }
        }
    };

    private StmParser() {
    }

    public static StmParser getInstance() {
        if (instance == null) {
            synchronized (StmParser.class) {
                if (instance == null) {
                    instance = new StmParser();
                }
            }
        }
        return instance;
    }

    @Override
    public void parseData(byte[] data) {
        // Null or empty chunks add nothing, but they still cancel the timeout and rerun parsing on
        // the existing buffer.
        if (data != null && data.length > 0) {
            if (pendingData == null) {
                pendingData = data;
            } else {
                // Appends the new chunk after the buffered bytes: 10 buffered plus 15 new gives a
                // 25-byte array with the new chunk starting at index 10.
                byte[] newByte = new byte[pendingData.length + data.length];
                System.arraycopy(pendingData, 0, newByte, 0, pendingData.length);
                System.arraycopy(data, 0, newByte, pendingData.length, data.length);
                pendingData = newByte;
            }
        }
        if (mHandler != null) {
            // A pending timeout is cancelled because new bytes arrived; parsefromData arms it
            // again if the frame is still incomplete.
            mHandler.removeMessages(MSG_RECEIVER_TIME_OUT);
        }
        parsefromData(pendingData);
    }

    @Override
    public void release() {
        // After release the handler is null, so this object no longer arms timeouts, and the next
        // getInstance call builds a new parser with its own Handler.
        pendingData = null;
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
        instance = null;
    }

    /**
     * Frame layout, matching StmWriter: byte 0 is 0x55, 1-2 id, 3-10 source, 11-18 destination,
     * 19-20 total frame length including CRC, 21 protocol, 22 mode, 23 package type, 24 session,
     * then the payload and a 2-byte CRC over everything before it. Each pass either waits for more
     * bytes, consumes one frame and recurses on the rest, or hands off to findNextHeader.
     */
    private void parsefromData(byte[] tempData) {
        if (tempData != null && tempData.length != 0) {
            /**
             *  tempData[0] == 0x55 , 可以认为他是一个数据包的开头,解析
             */
            if (tempData[0] == 0x55) {
                // 没收够21个字节
                if (tempData.length < 21) {
                    // 21 bytes are needed to reach the length field at indices 19-20. Until then
                    // parsing waits, and the buffer is cleared if nothing arrives within 5
                    // seconds.
                    if(mHandler != null){
                        mHandler.sendEmptyMessageDelayed(MSG_RECEIVER_TIME_OUT, RECEIVER_TIME_OUT);
                    }
                    return;
                } else {
                    byte[] length = new byte[2];
                    // Total frame length, as decoded by CommonUtil.byteArray2int.
                    System.arraycopy(tempData, 19, length, 0, 2);
                    int lengthInt = CommonUtil.byteArray2int(length);
                    LogUtils.d(TAG, "length -->> " + lengthInt + " // " + tempData.length);
                    // 27 is the smallest frame: a 25-byte header plus the CRC with an empty
                    // payload. A length outside 27..65535 means this 0x55 was not a real header,
                    // so parsing resyncs.
                    if (lengthInt > 65535 || lengthInt < 27) {
                        findNextHeader(tempData);
                    } else {
                        // 还没有收够
                        if (tempData.length < lengthInt) {
                            // The header is plausible but the frame is longer than what is
                            // buffered, so parsing keeps waiting under the same timeout.
                            if(mHandler != null){
                                mHandler.sendEmptyMessageDelayed(MSG_RECEIVER_TIME_OUT, RECEIVER_TIME_OUT);
                            }
                            return;
                        }
                        byte[] crc = new byte[2];
                        // The CRC is in the last two bytes of the frame and covers bytes 0 to
                        // length-3. For a 29-byte frame it sits at 27-28 and is computed over
                        // bytes 0-26. Bytes after lengthInt belong to the next frame.
                        System.arraycopy(tempData, lengthInt - 2, crc, 0, 2);
                        byte[] data = new byte[lengthInt - 2];
                        System.arraycopy(tempData, 0, data, 0, lengthInt - 2);
                        int crcValue = CommonUtil.byteArray2int(crc);
                        if (CRC16Util.getCRC1021(data) == crcValue) {
                            byte[] magic = new byte[1];
                            System.arraycopy(tempData, 0, magic, 0, 1);
                            LogUtils.d(TAG, "magic -->> " + HexData.hexToString(magic));
                            byte[] id = new byte[2];
                            System.arraycopy(tempData, 1, id, 0, 2);
                            LogUtils.d(TAG, "id -->> " + HexData.hexToString(id) + "| value=" + CommonUtil.byteArray2int(id));
                            byte[] src = new byte[8];
                            System.arraycopy(tempData, 3, src, 0, 8);
                            LogUtils.d(TAG, "src -->> " + HexData.hexToString(src));
                            byte[] dst = new byte[8];
                            System.arraycopy(tempData, 11, dst, 0, 8);
                            LogUtils.d(TAG, "dst -->> " + HexData.hexToString(dst));
                            byte[] protocol = new byte[1];
                            System.arraycopy(tempData, 21, protocol, 0, 1);
                            LogUtils.d(TAG, "protocol -->> " + HexData.hexToString(protocol));
                            int mode = CommonUtil.byte2int(tempData[22]);
                            LogUtils.d(TAG, "mode -->> " + mode);
                            byte packagetype = tempData[23];
                            LogUtils.d(TAG, "packagetype -->> " + HexData.hexToString(new byte[]{packagetype}));
                            byte session = tempData[24];
                            LogUtils.d(TAG, "session -->> " + HexData.hexToString(new byte[]{session}));


                            //  全部解析完, 导致 arraycopy 时 数组下表越界
                            int dataLength = lengthInt - 19 - 8;

                            if (dataLength < 0) {
                                findNextHeader(tempData);
                                return;
                            }

                            // Payload length is the frame length minus the 25-byte header and the
                            // 2-byte CRC; for a 29-byte frame that is 2 bytes copied from indices
                            // 25-26.
                            byte[] result = new byte[dataLength];
                            System.arraycopy(tempData, 25, result, 0, dataLength);
                            LogUtils.d(TAG, "收到完整包数据内容 -->> " + HexData.hexToString(result));
                            try {
                                // Type 0x06 is a text reply delivered with status 0. Types
                                // 0x20/0x21 carry upgrade requests for target 1, and 0x22/0x23 do
                                // the same for target 2. Any other type is reported as status -1
                                // with the payload text.
                                if (packagetype == 0x06) {
                                    String resultData = new String(result, "UTF-8");
                                    LogUtils.d(TAG, "stm result -->> " + resultData);
                                    if (parseResult != null) {
                                        parseResult.onResult(CommonUtil.byte2int(session), 0, resultData);
                                    }
                                } else if (packagetype == 0x20) {
                                    // STM32升级
                                    LogUtils.d(TAG, "请求stm升级 -->> " + HexData.hexToString(result));
                                    // The whole payload is decoded as one integer by
                                    // CommonUtil.byteArray2int and passed on as the size.
                                    int dataSize = CommonUtil.byteArray2int(result);
                                    if (parseResult != null) {
                                        parseResult.onPrepareUpgrade(1, dataSize);
                                    }
                                } else if (packagetype == 0x21) {
                                    LogUtils.d(TAG, "请求stm升级数据 -->> " + HexData.hexToString(result));
                                    // The payload is decoded the same way as a block index. The
                                    // raw session byte is passed here, while onResult receives it
                                    // converted by CommonUtil.byte2int.
                                    int index = CommonUtil.byteArray2int(result);
                                    if (parseResult != null) {
                                        parseResult.onUpgrade(1, index, session);
                                    }
                                } else if (packagetype == 0x22) {
                                    // BLE升级
                                    LogUtils.d(TAG, "请求ble升级 -->> " + HexData.hexToString(result));
                                    int dataSize = CommonUtil.byteArray2int(result);
                                    if (parseResult != null) {
                                        parseResult.onPrepareUpgrade(2, dataSize);
                                    }
                                } else if (packagetype == 0x23) {
                                    LogUtils.d(TAG, "请求ble升级数据 -->> " + HexData.hexToString(result));
                                    int index = CommonUtil.byteArray2int(result);
                                    if (parseResult != null) {
                                        parseResult.onUpgrade(2, index, session);
                                    }
                                } else {
                                    String resultData = new String(result, "UTF-8");
                                    LogUtils.d(TAG, "unknown stm result -->> " + resultData);
                                    if (parseResult != null) {
                                        parseResult.onResult(CommonUtil.byte2int(session), -1, "Unknown packagetype: " + resultData);
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while decoding or inside a callback is reported as
                                // status -1 for this session. Parsing still goes on with the bytes
                                // after the frame.
                                e.printStackTrace();
                                if (parseResult != null) {
                                    parseResult.onResult(CommonUtil.byte2int(session), -1, "Parse Exception");
                                }
                            }

                            // The frame ended exactly at the end of the buffer: nothing is left,
                            // so the buffer is cleared and no timeout is armed.
                            if (tempData.length - lengthInt == 0) {
                                pendingData = null;
                                LogUtils.d(TAG, "全部解析完 -->> ");
                                return;
                            }
                            // 如果解析完后还有剩余数据, 继续解析
                            byte[] tempByte = new byte[tempData.length - lengthInt];
                            System.arraycopy(tempData, lengthInt, tempByte, 0, tempByte.length);
                            // Leftover bytes become the new buffer before recursing, so a partial
                            // second frame is kept for the next chunk; each complete frame adds
                            // one level of recursion.
                            pendingData = tempByte;
                            parsefromData(tempByte);
                        } else {
                            // 如果crc校验失败,需要重新寻找包,
                            findNextHeader(tempData);
                        }


                    }

                }
            } else {
                findNextHeader(tempData);
            }

        }
    }

    /**
     * Scans from index 1 for the next 0x55 and restarts parsing there, discarding everything
     * before it. Index 0 is skipped because it is either the header that just failed or not 0x55
     * at all. With bytes 55 01 02 55 ..., parsing resumes at index 3.
     */
    private void findNextHeader(byte[] tempData) {
        int index = 0;
        while (index < tempData.length) {
            if (tempData[index] == 0x55 && index > 0) {
                byte[] header = new byte[tempData.length - index];
                System.arraycopy(tempData, index, header, 0, header.length);
                pendingData = header;
                parsefromData(header);
                return;
            } else {
                index++;
            }
        }

        // No further 0x55 exists, so the whole buffer is dropped and reported once as an unknown
        // command under DEFAULT_SESSION.
        pendingData = null;

        if (parseResult != null) {
            parseResult.onResult(DEFAULT_SESSION, -1, "Unkonwn command!");
        }
    }

    @Override
    public void setParseResult(GateParseCallback parseResult) {
        // Replaces any earlier callback; with null, frames are still consumed but nothing is
        // reported.
        this.parseResult = parseResult;
    }
}
