/*
 * Checks CheckResponeData's reading of reader reply frames. isOk accepts a frame only with the 55
 * 55 header, at least eight bytes and a zero status. getErrorInfo maps the status byte to text in
 * Chinese or English, and the text depends on the command argument, not on byte [3].
 * getCOSErrorInfo reads the ISO 7816 status word after the status byte, but only for CPU commands
 * 0x25 and 0x26.
 */
package com.lanritor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The reader's reply frames: 0x55 0x55, the command at [3], the length at [4..5], the status at [6]. */
public class CheckResponeDataTest {

    /**
     * Takes ints, so values such as 0xFF and 0xC2 need no cast; the byte cast keeps their low
     * eight bits.
     */
    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    @Test
    public void isOkWantsTheHeaderEightBytesAndAZeroStatus() {
        assertTrue(CheckResponeData.isOk(frame(0x55, 0x55, 0, 0x20, 0, 1, 0x00, 0)));
        // In order, these three reject a nonzero status, a second header byte of 0x54, and a
        // seven-byte frame.
        assertFalse(CheckResponeData.isOk(frame(0x55, 0x55, 0, 0x20, 0, 1, 0x01, 0)));
        assertFalse(CheckResponeData.isOk(frame(0x55, 0x54, 0, 0x20, 0, 1, 0x00, 0)));
        assertFalse(CheckResponeData.isOk(frame(0x55, 0x55, 0, 0x20, 0, 1, 0x00)));
    }

    @Test
    public void errorInfoNamesTheStatusInEitherLanguage() {
        byte[] noCard = frame(0x55, 0x55, 0, 0x20, 0, 1, 0x47, 0);
        assertEquals("#↑读卡器未感应到卡，或数据出错", CheckResponeData.getErrorInfo(noCard, 0x20, "中文"));
        assertEquals("#↑Reader does not sense the card, or the data is wrong", CheckResponeData.getErrorInfo(noCard, 0x20, "English"));
        // The same status 0x47 yields a different message for command 0x10 than for 0x20.
        assertEquals("#↑密钥验证失败！", CheckResponeData.getErrorInfo(noCard, 0x10, "中文"));
        assertEquals("#↑authenticate failed!", CheckResponeData.getErrorInfo(noCard, 0x10, "English"));
        // An unlisted status 0xFF gives the unknown-error text, while status 0x02, status 0 and a
        // seven-byte frame give an empty string.
        assertEquals("#↑未知错误", CheckResponeData.getErrorInfo(frame(0x55, 0x55, 0, 0x20, 0, 1, 0xFF, 0), 0x20, "中文"));
        assertEquals("", CheckResponeData.getErrorInfo(frame(0x55, 0x55, 0, 0x20, 0, 1, 0x02, 0), 0x20, "中文"));
        assertEquals("", CheckResponeData.getErrorInfo(frame(0x55, 0x55, 0, 0x20, 0, 1, 0x00, 0), 0x20, "English"));
        assertEquals("", CheckResponeData.getErrorInfo(frame(0x55, 0x55, 0, 0x20, 0, 1, 0x01), 0x20, "中文"));
    }

    @Test
    public void cosInfoReadsTheStatusWordOfCpuReplies() {
        // Length 4 covers the status at [6] and the status word 90 00 at [7..8], plus one byte.
        byte[] success = frame(0x55, 0x55, 0, 0x25, 0, 4, 0x00, 0x90, 0x00, 0);
        assertEquals("COS指令执行成功", CheckResponeData.getCOSErrorInfo(success, 0x25, "中文"));
        assertEquals("COS command was executed successfully", CheckResponeData.getCOSErrorInfo(success, 0x26, "English"));
        // Command 0x20 is not a CPU command, so even a success frame gives an empty string.
        assertEquals("", CheckResponeData.getCOSErrorInfo(success, 0x20, "中文"));
        assertEquals("COS指令失败：文件未找到", CheckResponeData.getCOSErrorInfo(frame(0x55, 0x55, 0, 0x25, 0, 4, 0x00, 0x6A, 0x82, 0), 0x25, "中文"));
        // Status word 63 C2 reports the retry count from the low nibble of C2: two retries.
        assertEquals("COS指令失败：认证失败，可重试2次", CheckResponeData.getCOSErrorInfo(frame(0x55, 0x55, 0, 0x25, 0, 4, 0x00, 0x63, 0xC2, 0), 0x25, "中文"));
        // Status word 6C 05 carries the actual length in its second byte: five bytes.
        assertEquals("COS command failed: Le error，actual5byte", CheckResponeData.getCOSErrorInfo(frame(0x55, 0x55, 0, 0x25, 0, 4, 0x00, 0x6C, 0x05, 0), 0x25, "English"));
        // A nonzero status at [6] gives an empty string even with 90 00 after it.
        assertEquals("", CheckResponeData.getCOSErrorInfo(frame(0x55, 0x55, 0, 0x25, 0, 4, 0x01, 0x90, 0x00, 0), 0x25, "中文"));
        // The length field says 9, which this ten-byte frame cannot hold, so an empty string is
        // returned.
        assertEquals("", CheckResponeData.getCOSErrorInfo(frame(0x55, 0x55, 0, 0x25, 0, 9, 0x00, 0x90, 0x00, 0), 0x25, "中文"));
    }
}
