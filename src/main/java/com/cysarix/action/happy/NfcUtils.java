/*
 * Wraps Android NFC setup and tag reading for a single activity, keeping the adapter, that
 * activity, an optional handler and the foreground-dispatch settings in static fields shared by
 * all callers. init looks up the adapter, shows a dialog or toast depending on whether NFC is on,
 * and builds the pending intent, filter and tech list on the UI thread. onResume then passes those
 * to enableForegroundDispatch. When a tag intent arrives, getCard checks its action and returns
 * the tag id as uppercase hex, also posting it to the handler given to init.
 */
package com.cysarix.action.happy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

/**
 * Nfc读取工具类
 */
public class NfcUtils {

    public static PendingIntent mPendingIntent;
    public static IntentFilter[] mIntentFilter;
    public static String[][] mTechList;
    private static Activity _activity;
    public static NfcAdapter mNfcAdapter;
    static Handler _handler;


    public static Boolean init(Activity activity) {
        return init(activity, null);
    }


    public static Boolean init(Activity activity, Handler handler ) {
        // Set before NfcCheck, which posts its dialog or toast through _activity rather than its
        // parameter; calling it with _activity still null would throw.
        _activity = activity;
        mNfcAdapter =NfcUtils.NfcCheck(activity);
        _handler = handler;
        // runOnUiThread runs this at once on the UI thread but queues it from any other thread, in
        // which case the pending intent and filter may still be unset when init returns.
        activity.runOnUiThread(() -> NfcUtils.NfcInit(activity));
        return mNfcAdapter != null && mNfcAdapter.isEnabled();
    }

    /**
     * 根据Nfc状态返回状态值或者显示窗口
     *
     * @param activity Nfc窗口
     * @return Nfc适配器
     */
    public static NfcAdapter NfcCheck(Activity activity) {
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);// 获取默认的NFC控制器
        if (mNfcAdapter == null) {
            return null;
        } else if (!mNfcAdapter.isEnabled()) {
            _activity.runOnUiThread(() -> NfcUtils.IsToSet(activity));
        } else {
            _activity.runOnUiThread(() -> Toast.makeText(activity, "NFC功能已打开!", Toast.LENGTH_SHORT).show());
        }
        return mNfcAdapter;
    }

    /**
     * Nfc数据初始化
     *
     * @param activity Nfc窗口
     */
    public static void NfcInit(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and no flags; with FLAG_ACTIVITY_SINGLE_TOP a tag intent reaches the
        // running activity's onNewIntent instead of starting a new instance.
        mPendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
        IntentFilter ndef = new IntentFilter(
                NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        mTechList = new String[][]{new String[]{MifareClassic.class.getName()}, new String[]{NfcA.class.getName()}};
        mIntentFilter = new IntentFilter[]{ndef};
    }

    /**
     * @param intent 通过窗口信息intent，获取NFC标签信息
     * @return 返回Nfc数据
     */
    public static String readNFCFromTag(Intent intent) throws UnsupportedEncodingException {
        Parcelable[] rawArray = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        // Empty string when no NDEF messages are attached; otherwise only the first record of the
        // first message is read and its raw payload is decoded as UTF-8.
        if (rawArray != null) {
            NdefMessage mNdefMsg = (NdefMessage) rawArray[0];
            NdefRecord mNdefRecord = mNdefMsg.getRecords()[0];

            if (mNdefRecord != null) {
                return new String(mNdefRecord.getPayload(), "UTF-8");
            }
        }
        return "";

    }

    public static String readNFCId(Intent intent) throws UnsupportedEncodingException {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        String temp = ByteArrayToHexString(tag.getId());
        Log.d("NfcUtils ", "readNFCId: "+temp);
        if(_handler!=null){
            Message message = new Message();
            message.obj = temp;
            _handler.sendMessage(message);
        }
        return temp ;
    }

    /**
     * 将字节转换为16进制数
     *
     * @param inBytArr 字节
     * @return 返回16进制数据
     */
    private static String ByteArrayToHexString(byte[] inBytArr) {
        String[] strHex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F",};
        StringBuilder out = new StringBuilder();

        for (int j = 0; j < inBytArr.length; j++) {
            // Masking with 0xF0 before shifting keeps negative bytes in range: byte 0xA5 (-91)
            // gives (-91 & 0xF0) >> 4 = 10, "A", and -91 & 0x0F = 5, so "A5". Each byte gives two
            // uppercase digits with no separator, and an empty array gives "".
            out.append(strHex[(inBytArr[j] & 0xF0) >> 4]).append(strHex[inBytArr[j] & 0x0F]);
        }
        return out.toString();
    }

    /**
     * 弹出是否设置Nfc的提示窗口
     *
     * @param context 窗口对象
     */
    private static void IsToSet(final ContextWrapper context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("是否跳转到设置页面打开NFC功能");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToSet(context);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * NFC跳转设置界面
     *
     * @param context 跳转设置
     */
    private static void goToSet(ContextWrapper context) {
        //进入设置系统界面
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        context.startActivity(intent);
    }


    /**
     * Needs NfcInit to have filled the pending intent, filter and tech list, and _activity to be
     * in the foreground; with no adapter it does nothing.
     */
    public  static void onResume(){
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(_activity, mPendingIntent, mIntentFilter,
                    mTechList);
        }
    }


    public static String getCard(Intent intent){
        // Only NDEF_DISCOVERED and TECH_DISCOVERED intents are read; any other action, a missing
        // one, or an encoding failure gives an empty string.
        if (!TextUtils.isEmpty(intent.getAction())) {
            if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
                    || (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED))) {
                try {
                     return  readNFCId(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }


}
