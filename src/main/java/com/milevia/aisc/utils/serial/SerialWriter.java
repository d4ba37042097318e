/*
 * Builds outgoing frames in the layout SerialParser decodes: magic 0x02, a 2-byte id from
 * AppConstants.dataId, an all-0xff source and the destination from rfId. Then come the total
 * length, version 1, DEFAULT_MODE, package type 6, the session, the command bytes and a CRC-1021
 * trailer. createAuthData derives an auth command from rfId and then goes through createCmdData.
 */
package com.milevia.aisc.utils.serial;

import android.text.TextUtils;

import com.clj.fastble.utils.HexUtil;
import com.milevia.aisc.configs.AppConstants;
import com.milevia.aisc.utils.CRC16Util;
import com.milevia.aisc.utils.CommonUtil;
import com.milevia.aisc.utils.DESUtil;

public class SerialWriter {

    public byte[] createCmdData(String rfId, String cmd, int session) {
        try {
            byte[] cmdData = new byte[0];
            if (!TextUtils.isEmpty(cmd)) {
                cmdData = cmd.getBytes();
            }
            // Holds 25 header bytes plus the body; the 2 CRC bytes are appended afterwards, once
            // the CRC is computed over this array.
            byte[] dataAll = new byte[25 + cmdData.length];

            //magic
            byte[] magic = new byte[]{2};
            System.arraycopy(magic, 0, dataAll, 0, 1);

            //id 范围65535
            byte[] id = CommonUtil.int2byteArray(++AppConstants.dataId, 2);
            System.arraycopy(id, 0, dataAll, 1, 2);

            //src 默认为全部填充0xff
            byte[] src = new byte[8];
            for (int i = 0; i < 8; i++) {
                src[i] = (byte) 0xff;
            }
            System.arraycopy(src, 0, dataAll, 3, 8);

            //判读rfId 是否有数据，有则对其进行过格式化填充，否则默认使用全部为0xff
            byte[] dst = new byte[8];
            if (TextUtils.isEmpty(rfId)) {
                for (int i = 0; i < 8; i++) {
                    dst[i] = (byte) 0xff;
                }
            } else {
                dst = HexUtil.hexStringToBytes(rfId);
            }
            System.arraycopy(dst, 0, dataAll, 11, 8);

            //length 整包长度(含crc)
            byte[] lengthData = CommonUtil.int2byteArray(27 + cmdData.length, 2);
            System.arraycopy(lengthData, 0, dataAll, 19, 2);

            //version
            byte[] version = new byte[]{1};
            System.arraycopy(version, 0, dataAll, 21, 1);

            //mode
            byte[] mode = CommonUtil.int2byteArray(SerialParser.DEFAULT_MODE, 1);
            System.arraycopy(mode, 0, dataAll, 22, 1);

            //packagetype
            byte[] packagetype = new byte[]{6};
            System.arraycopy(packagetype, 0, dataAll, 23, 1);

            //session 8位
            byte[] sessionBytes = CommonUtil.int2byteArray(session, 1);
            System.arraycopy(sessionBytes, 0, dataAll, 24, 1);

            //data
            System.arraycopy(cmdData, 0, dataAll, 25, cmdData.length);

            //crc
            byte[] crcData = CommonUtil.int2byteArray(CRC16Util.getCRC1021(dataAll), 2);

            byte[] resultData = new byte[dataAll.length + 2];
            System.arraycopy(dataAll, 0, resultData, 0, dataAll.length);
            System.arraycopy(crcData, 0, resultData, dataAll.length, 2);

            return resultData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * rfId followed by "FRANK" is passed to DESUtil.get3DesKey. The key bytes are sent as hex
     * inside an "auth" command ending in CRLF, addressed to the same rfId.
     */
    public byte[] createAuthData(String rfId, int session) {
        String dataStr = rfId + "FRANK";
        byte[] key = DESUtil.get3DesKey(dataStr);
        String hexData = HexUtil.formatHexString(key);
        String cmd = "auth " + hexData + "\r\n";
        return createCmdData(rfId, cmd, session);
    }
}
