/*
 * Interprets response frames from a card reader. A frame counts as successful when it starts with
 * two 0x55 bytes, is at least eight bytes long and carries zero in status byte 6. isOk answers
 * only that yes/no question, getErrorInfo turns a nonzero status byte into a message, and
 * getCOSErrorInfo reads a two-byte card status word from a successful frame of command 0x25 or
 * 0x26. Both message methods choose Chinese text when the language argument equals "中文", use
 * English text for any other value, and return an empty string when they have nothing to report.
 */
package com.lanritor.util;

/**
 不同语言返回不同的status状态信息和错误码
 */
public class CheckResponeData {

    /**
     * The header bytes are read before the length test, so the array must hold at least two bytes.
     * Arrays of two to seven bytes with a valid header return false without touching byte 6,
     * because the && chain stops at the length test.
     */
    public static boolean isOk(byte[] bytes){
        return bytes[0]==(byte)0x55&&bytes[1]==(byte)0x55&&bytes.length>=8&&bytes[6]==0x00;
    }

    /**
     * A message comes back only for a frame with a valid header, a length of at least eight and a
     * nonzero status byte. Success frames, bad headers and short frames all give an empty string.
     * The language argument must be non-null because equals is called on it.
     */
    public static String getErrorInfo(byte[] bytes,int cmd,String language){

        /**==================================中文==================================*/
        if(language.equals("中文")){
            if(bytes[0]==(byte)0x55&&bytes[1]==(byte)0x55&&bytes.length>=8&&bytes[6]==0x00) {
                return "";
            }
            else if(bytes[0]==(byte)0x55&&bytes[1]==(byte)0x55&&bytes.length>=8&&bytes[6]!=0x00){
                // Command 0x10 takes priority over the status code: any failure of it is reported
                // as a key verification failure, so status 0x1D under command 0x10 does not give
                // the timeout text.
                if(bytes[6]!=0x00&&cmd==0x10)return "#↑密钥验证失败！";
                // bytes[6] is a signed byte, so 0xFF is written as (byte) 0xFF to match -1. Status
                // values without a case, such as 0x02, fall through to the empty string below.
                switch (bytes[6]) {
                    case (byte) 0xFF:
                        return "#↑未知错误";
                    case 0x01:
                    case 0x03:
                        return "#↑读卡器未感应到卡，或数据出错";
                    case 0x06:
                        return "#↑M1卡密钥认证出错";
                    case 0x08:
                        return "#↑读卡器未感应到卡，或数据出错";
                    case 0x0B:
                        return "#↑M1卡读写操作前未经过密钥认证";
                    case 0x0C:
                        return "#↑读卡器未感应到卡，或数据出错";
                    case 0x0D:
                        return "#↑读卡器与卡片通讯质量欠佳";
                    case 0x19:
                        return "#↑读卡器与卡片通讯质量欠佳";
                    case 0x1D:
                        return "#↑读卡器与卡片通信超时";
                    case 0x3B:
                        return "#↑读卡器异常";
                    case 0x3C:
                        return "#↑读卡器异常";
                    case 0x3D:
                        return "#↑读卡器不支持该命令";
                    case 0x3E:
                        return "#↑命令参数错误";
                    case 0x3F:
                        return "#↑连续两次激活COS";
                    case 0x40:
                        return "#↑未激活COS的情况下执行COS指令";
                    case 0x41:
                        return "#↑卡片不支持该命令";
                    case 0x47:
                        return "#↑读卡器未感应到卡，或数据出错";
                    case 0x48:
                        return "#↑UHF请求访问的数据量超限";
                    case 0x49:
                        return "#↑UHF请求访问的存储区已加锁";
                    case 0x4A:
                        return "#↑UHF卡片供电不足";
                    case 0x4B:
                        return "#↑UHF模块指令执行不成功";
                }
                return "";
            }
            else
                return "";
        }

        /**==================================英语==================================*/
        else{
            // The English branch repeats the Chinese checks, the command 0x10 override and the
            // status mapping, with English texts.
            if(bytes[0]==(byte)0x55&&bytes[1]==(byte)0x55&&bytes.length>=8&&bytes[6]==0x00) {
                return "";
            }
            else if(bytes[0]==(byte)0x55&&bytes[1]==(byte)0x55&&bytes.length>=8&&bytes[6]!=0x00){
                if(bytes[6]!=0x00&&cmd==0x10)return "#↑authenticate failed!";
                switch (bytes[6]) {
                    case (byte) 0xFF:
                        return "#↑unknown mistake";
                    case 0x01:
                    case 0x03:
                        return "#↑Reader does not sense the card, or the data is wrong";
                    case 0x06:
                        return "#↑M1 card authentication error";
                    case 0x08:
                        return "#↑The reader does not sense the card, or the data is wrong";
                    case 0x0B:
                        return "#↑M1 card before and after the operation of the key has not been certified";
                    case 0x0C:
                        return "#↑Reader does not sense the card, or the data is wrong";
                    case 0x0D:
                        return "#↑Poor quality of communication between reader and card";
                    case 0x19:
                        return "#↑Poor quality of communication between reader and card";
                    case 0x1D:
                        return "#↑Reader and card communication timeout";
                    case 0x3B:
                        return "#↑Reader is abnormal";
                    case 0x3C:
                        return "#↑Reader is abnormal";
                    case 0x3D:
                        return "#↑Reader does not support this command";
                    case 0x3E:
                        return "#↑Command parameter error";
                    case 0x3F:
                        return "#↑Activate COS repeatedly";
                    case 0x40:
                        return "#↑The COS command is executed when COS is not activated";
                    case 0x41:
                        return "#↑The card does not support this command";
                    case 0x47:
                        return "#↑Reader does not sense the card, or the data is wrong";
                    case 0x48:
                        return "#↑UHF requests access to data";
                    case 0x49:
                        return "#↑The UHF request to access the storage area has been locked";
                    case 0x4A:
                        return "#↑UHF card power supply is insufficient";
                    case 0x4B:
                        return "#↑UHF module instruction execution is unsuccessful";
                }
                return "";
            }
            else
                return "";
        }
    }

    /**
     * Unlike getErrorInfo, a recognised word of 0x9000 yields a success sentence rather than an
     * empty string. Frames where the reader itself reported a failure are left to getErrorInfo and
     * give an empty string here.
     */
    public static String getCOSErrorInfo(byte[] bytes,int cmd,String language){

        /**只针对CPU指令*/
        if(cmd!=0x25&&cmd!=0x26)return "";

        // At least ten bytes are required before any header or status byte is read, so short
        // arrays return an empty string instead of throwing.
        if(bytes.length<10||bytes[0]!=(byte)0x55||bytes[1]!=(byte)0x55||bytes[6]!=0x00)return "";

        /**==================================中文==================================*/
        if(language.equals("中文")){
            // The data length is big-endian in bytes 4 and 5. Masking with 0xFF keeps each byte
            // unsigned, so bytes 0x01 0x02 give 258 rather than a negative value.
            int dataLen=((bytes[4]&0xFF)<<8|(bytes[5]&0xFF));
            // This guard keeps index 4+dataLen inside the array: with dataLen 8 the frame must be
            // at least 13 bytes long, otherwise an empty string is returned.
            if(4+dataLen>=bytes.length)return "";
            // The status word is built from byte 3+dataLen (high) and byte 4+dataLen (low), so
            // dataLen 8 reads bytes 11 and 12. The result always lies between 0 and 0xFFFF.
            int statusWord=((bytes[3+dataLen]&0xFF)<<8)|(bytes[4+dataLen]&0xFF);
            switch (statusWord){
                case 0x9000:return "COS指令执行成功";
                case 0x6281:return "COS指令失败：回送的数据可能错误";
                case 0x6283:return "COS指令失败：选择文件无效，文件或密钥校验错误";
                case 0x6400:return "COS指令失败：状态标志未改变";
                case 0x6581:return "COS指令失败：写EEPROM不成功";
                case 0x6700:return "COS指令失败：错误的长度";
                case 0x6900:return "COS指令失败：CLA与线路保护要求不匹配";
                case 0x6901:return "COS指令失败：无效的状态";
                case 0x6981:return "COS指令失败：命令与文件结构不相容";
                case 0x6982:return "COS指令失败：不满足安全状态";
                case 0x6983:return "COS指令失败：密钥被锁死";
                case 0x6985:return "COS指令失败：使用条件不满足";
                case 0x6987:return "COS指令失败：无安全报文";
                case 0x6988:return "COS指令失败：安全报文数据项不正确";
                case 0x6A80:return "COS指令失败：数据域参数错误";
                case 0x6A81:return "COS指令失败：功能不支持或卡中无MF或卡片已锁定";
                case 0x6A82:return "COS指令失败：文件未找到";
                case 0x6A83:return "COS指令失败：记录未找到";
                case 0x6A84:return "COS指令失败：文件无足够空间";
                case 0x6A86:return "COS指令失败：参数 P1 P2 错误";
                case 0x6A88:return "COS指令失败：密钥未找到";
                case 0x6B00:return "COS指令失败：在达到Le/Lc字节之前文件结束，偏移量错误";
                case 0x6E00:return "COS指令失败：无效的CLA";
                case 0x6F00:return "COS指令失败：数据无效";
                case 0x9302:return "COS指令失败：MAC错误或安全信息不正确";
                case 0x9303:return "COS指令失败：应用已被锁定";
                case 0x9401:return "COS指令失败：金额不足";
                case 0x9403:return "COS指令失败：密钥未找到";
                case 0x9406:return "COS指令失败：所需的MAC不可用";
                default:break;
            }

            // Words without a fixed text are split into a high byte (statusWord/256) and a low
            // byte (statusWord%256). Plain division works because the word is never negative.
            if((statusWord/256)==0x63){
                // The low byte is cast to byte and then masked. The 0xF0 mask drops the
                // sign-extended bits, so 0x63C2 tests equal to 0xC0 and reports 2 remaining
                // retries from the low nibble.
                if((((byte)(statusWord%256))&0xf0)==0xc0){
                    return "COS指令失败：认证失败，可重试"+(((byte)(statusWord%256))&0x0f)+"次";
                }else {
                    // For a 0x63 word outside the 0xCx range, the signed byte and then the
                    // unsigned value are appended, so 0x6381 produces -127 followed by 129.
                    return "COS指令失败：未知状态字"+((byte)(statusWord%256))+(statusWord%256)+"次";
                }
            }else if((statusWord/256)==0x6c){
                // For 0x6C words the low byte is the length in decimal, so 0x6C10 reports 16
                // bytes.
                return "COS指令失败：Le错误，实际长度为"+(statusWord%256)+"字节";
            }
            else{
                // Any remaining word is shown as four uppercase hex digits, so 0x6D00 appears as
                // 6D00.
                return "COS指令失败：未知状态字"+String.format("%04X",statusWord)+"字节";
            }
        }

        /**==================================英语==================================*/
        else{
            // The English branch parses the frame exactly as the Chinese branch does and differs
            // only in the message texts.
            int dataLen=((bytes[4]&0xFF)<<8|(bytes[5]&0xFF));
            if(4+dataLen>=bytes.length)return "";
            int statusWord=((bytes[3+dataLen]&0xFF)<<8)|(bytes[4+dataLen]&0xFF);
            switch (statusWord){
                case 0x9000:return "COS command was executed successfully";
                case 0x6281:return "COS command failed: the returned data may be incorrect";
                case 0x6283:return "COS command failed: select file is invalid, file or key validation error";
                case 0x6400:return "COS command failed: the status flag has not changed";
                case 0x6581:return "COS command failed: write EEPROM was unsuccessful";
                case 0x6700:return "COS command failed: wrong length";
                case 0x6900:return "COS command failed: CLA does not match line protection request";
                case 0x6901:return "COS command failed: invalid state";
                case 0x6981:return "COS command failed: the command is incompatible with the file structure";
                case 0x6982:return "COS command failed: does not meet the security status";
                case 0x6983:return "COS command failed: the key was locked";
                case 0x6985:return "COS command failed: condition not satisfied";
                case 0x6987:return "COS command failed: no security message";
                case 0x6988:return "COS command failed: the security message data item is incorrect";
                case 0x6A80:return "COS command failed: data field parameter error";
                case 0x6A81:return "COS command failed: function not supported or no MF or card in the card is locked";
                case 0x6A82:return "COS command failed: file not found";
                case 0x6A83:return "COS command failed: record not found";
                case 0x6A84:return "COS command failed: there is not enough space for the file";
                case 0x6A86:return "COS command failed: parameter P1 P2 error";
                case 0x6A88:return "COS command failed: the key was not found";
                case 0x6B00:return "COS command failed: the file was ended before the Le / Lc byte was reached and the offset was incorrect";
                case 0x6E00:return "COS command failed: invalid CLA";
                case 0x6F00:return "COS command failed: data is invalid";
                case 0x9302:return "COS command failed: MAC error or security information is incorrect";
                case 0x9303:return "COS command failed: the application has been locked";
                case 0x9401:return "COS command failed: insufficient amount";
                case 0x9403:return "COS command failed: the key was not found";
                case 0x9406:return "COS command failed: the required MAC is not available";
                default:break;
            }

            if((statusWord/256)==0x63){
                if((((byte)(statusWord%256))&0xf0)==0xc0){
                    return "COS command failed: authentication failed and retryable"+(((byte)(statusWord%256))&0x0f)+"times";
                }else {
                    // Same concatenation as the Chinese branch: 0x6381 appends -127, then 129,
                    // then "times".
                    return "COS command failed: unknown status word"+((byte)(statusWord%256))+(statusWord%256)+"times";
                }
            }else if((statusWord/256)==0x6c){
                return "COS command failed: Le error，actual"+(statusWord%256)+"byte";
            }
            else{
                // Unmatched words again print as four hex digits, e.g. 0x6D00 gives 6D00.
                return "COS command failed: unknown status word"+String.format("%04X",statusWord)+"byte";
            }
        }
    }

}
