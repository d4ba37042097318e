/*
 * Builds outgoing frames in the layout StmParser reads. Each frame has a 25-byte header (0x55, an
 * id from a shared counter, all-0xFF source and destination, total length, protocol 1, mode 0,
 * package type and session), then the payload and a 2-byte CRC. The two string entry points encode
 * text and delegate to createUpgradeData, which assembles and checksums the frame.
 */
package com.milevia.aisc.utils.stm32;

import android.text.TextUtils;

import com.milevia.aisc.configs.AppConstants;
import com.milevia.aisc.interfaces.BaseGateWriter;
import com.milevia.aisc.utils.CRC16Util;
import com.milevia.aisc.utils.CommonUtil;

/**
 * stm32写出
 */
public class StmWriter implements BaseGateWriter {

    @Override
    public byte[] createCmdData(String cmd, int session) {
        try {
            byte[] data = new byte[0];
            // A null or empty command yields an empty payload and so the minimal 27-byte frame.
            // Text is encoded with the platform default charset and sent as package type 0x06.
            if (!TextUtils.isEmpty(cmd)) {
                data = cmd.getBytes();
            }
            return createUpgradeData(data, (byte) 0x06,session);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] createPreUpgradeData(String cmd, byte type,int session) {
        try {
            byte[] data = new byte[0];
            if (!TextUtils.isEmpty(cmd)) {
                data = cmd.getBytes();
            }
            return createUpgradeData(data, type,session);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] createUpgradeData(byte[] content,byte type,int session) {
        try {
            // 帧头
            byte[] frameHead = new byte[1];
            frameHead[0] = 0x55;
            byte[] magic = new byte[1];
            System.arraycopy(frameHead, 0, magic, 0, 1);
            // Each frame takes the next value of the shared AppConstants.dataId counter, converted
            // to 2 bytes by CommonUtil.int2byteArray.
            int nextId = ++AppConstants.dataId;
            byte[] ids = CommonUtil.int2byteArray(nextId, 2);
            byte[] id = new byte[2];
            System.arraycopy(ids, 0, id, 0, 2);
            byte[] src = new byte[8];
            for (int i = 0; i < src.length; i++){
                src[i] = (byte) 0xFF;
            }
            byte[] dst = new byte[8];
            for (int i = 0; i < dst.length; i++){
                dst[i] = (byte) 0xFF;
            }
            // The length counts the whole frame including the CRC: a 2-byte payload gives 29, that
            // is 25 header bytes, 2 payload bytes and 2 CRC bytes.
            byte[] len = CommonUtil.int2byteArray(content.length + 27, 2);
            byte[] protocol = new byte[1];
            protocol[0] = 0X01;
            byte[] mode = new byte[1];
            mode[0] = 0X00;
            byte[] packagetype = new byte[1];
            packagetype[0] = type;
            byte[] sessionByte = new byte[1];
            byte[] sessionArray = CommonUtil.int2byteArray(session, 1);
            System.arraycopy(sessionArray, 0, sessionByte, 0, 1);
            byte[] data = new byte[25 + content.length];
            System.arraycopy(magic, 0, data, 0, 1);
            System.arraycopy(id, 0, data, 1, 2);
            System.arraycopy(src, 0, data, 3, 8);
            System.arraycopy(dst, 0, data, 11, 8);
            System.arraycopy(len, 0, data, 19, 2);
            System.arraycopy(protocol, 0, data, 21, 1);
            System.arraycopy(mode, 0, data, 22, 1);
            System.arraycopy(packagetype, 0, data, 23, 1);
            System.arraycopy(sessionByte, 0, data, 24, 1);
            System.arraycopy(content, 0, data, 25, content.length);
            // The CRC covers only the header and payload and is appended last, the same range
            // StmParser checks. A null content makes content.length throw, which the catch turns
            // into a null return.
            byte[] crc = CommonUtil.int2byteArray(CRC16Util.getCRC1021(data), 2);
            byte[] result = new byte[27 + content.length];
            System.arraycopy(data, 0, result, 0, data.length);
            System.arraycopy(crc, 0, result, data.length, 2);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
