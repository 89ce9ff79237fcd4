/*
 * Opens a serial port at 9600 baud and logs each received chunk as hex. Data arriving in
 * SerialControl is queued on DispQueueThread, which hands items one at a time to the UI thread
 * with a 66 ms pause after each. onDestroy closes the port and interrupts that thread.
 */
package com.cysarix.action.happy;

import android.app.Activity;
import android.util.Log;

import com.aill.androidserialport.SerialPortFinder;
import com.bjw.ComAssistant.MyFunc;
import com.bjw.ComAssistant.SerialHelper;
import com.bjw.bean.ComBean;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TestReadSerialPort extends Activity {
    SerialControl ComA;
    DispQueueThread DispQueue;
    SerialPortFinder mSerialPortFinder;


    int iRecLines = 0;

    private void CloseComPort(SerialHelper ComPort){
        if (ComPort!=null){
            ComPort.stopSend();
            ComPort.close();
        }
    }

    @Override
    protected void onDestroy() {
        CloseComPort(ComA);
        if (DispQueue!=null){
            DispQueue.interrupt();
        }
        super.onDestroy();
    }

    void InitReadSerialPort(String path){
        // The display thread is created and started before the port opens, since onDataReceived
        // adds to DispQueue and would hit null otherwise.
        DispQueue = new DispQueueThread();
        DispQueue.start();

        ComA = new SerialControl();
        ComA.setPort(path);
        ComA.setBaudRate(9600);
        // Open failures are only logged; ComA stays assigned, and onDestroy still closes it.
        try {
            ComA.open();
            ComA.startSend();
        }catch (SecurityException e){
            Log.e("readcom", "打开串口失败:没有串口读/写权限!");
        }catch (IOException e){
            Log.e("readcom", "打开串口失败:未知错误!");
        }catch (InvalidParameterException e){
            Log.e("readcom", "打开串口失败:参数错误!");
        }

    }






    private class DispQueueThread extends Thread{
        private Queue<ComBean> QueueList = new ConcurrentLinkedQueue<>();
        @Override
        public void run() {
            super.run();
            while(!isInterrupted()){
                final ComBean ComData;
                // Handles one item, then breaks back to the interrupt check, so a backlog drains
                // at roughly 15 items per second (1000 / 66).
                while ((ComData=QueueList.poll())!=null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DispRecData(ComData);
                        }
                    });
                    try {
                        Thread.sleep(66);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // Catching InterruptedException clears the interrupt flag; setting it
                        // again lets the outer loop end.
                        interrupt();
                    }
                    break;
                }
            }
        }

        public synchronized void AddQueue(ComBean ComData){
            QueueList.add(ComData);
        }
    }


    private class SerialControl extends SerialHelper {

        public SerialControl(){

        }

        @Override
        protected void onDataReceived(final ComBean ComRecData) {
            // The queue is a ConcurrentLinkedQueue, so the display thread can poll it while this
            // adds.
            DispQueue.AddQueue(ComRecData);//线程定时刷新显示
        }
    }

    private void DispRecData(ComBean ComRecData){
        String sRecData = MyFunc.ByteArrToHex(ComRecData.bRec);
        Log.i("wg","===1111==="+sRecData+"==len="+sRecData.length());

    }
}
