/*
 * A reusable watchdog that ends the process with status 1 when a monitored span runs longer than
 * the timeout. One daemon thread sleeps without limit while off and for the timeout while on.
 * start and stop flip the shared flag and interrupt the thread, so it begins a new sleep under the
 * new state. Only a sleep that ends without interruption leaves the loop and exits.
 */
package jk.utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class TimeoutExitMonitor {
    final String exitmsg;
    final long exittimeout;
    final AtomicBoolean on =new AtomicBoolean(false);
    Thread t;
    public TimeoutExitMonitor(final long timeout, final String msg){
        this.exitmsg=msg;
        this.exittimeout=timeout;
        t=new Thread(new Runnable() {

            @Override
            public void run() {
                Thread.currentThread().setName(String.format("%1$s[%2$dms:%3$s]",getClass().getName(),exittimeout,exitmsg));
                System.out.printf("%1$tF %1$tT\t启动：%2$s\n",System.currentTimeMillis(),Thread.currentThread().getName());
                for(;;){
                    try {
                        if(on.get()){
                            Thread.sleep(exittimeout);
                        }else Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException ignore) {
                        continue;
                    }
                    break;
                }
                System.err.printf("\n%1$tF %1$tT\t终止程序：%2$s\n",System.currentTimeMillis(),Thread.currentThread().getName());
                System.exit(1);
            }
        });
        // As a daemon, the watchdog thread does not keep the JVM alive by itself.
        t.setDaemon(true);
        t.start();
    }
    public boolean start(){
        // Only a change from off to on interrupts, so calling start while already on returns false
        // and does not restart the countdown.
        if(on.compareAndSet(false, true)){
            t.interrupt();
            return true;
        }
        return false;
    }
    public boolean stop(){
        if(on.compareAndSet(true, false)){
            t.interrupt();
            return true;
        }
        return false;
    }
    public static void main(String[] args) {
        TimeoutExitMonitor te=new TimeoutExitMonitor(2000, "发送超时");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignore) {}
        // Each send runs 100 ms longer: 1890 and 1990 ms finish within the 2000 ms timeout, while
        // 2090 ms lets the timeout expire and exit.
        for(int i=1890;;i+=100){
            System.out.printf("\n%1$tF %1$tT\t开始发送，启动监视：%2$s\n",System.currentTimeMillis(),te.start());
            try {
                Thread.sleep(i);
                System.out.printf("%1$tF %1$tT\t发送完毕，取消监视：%2$s\n",System.currentTimeMillis(),te.stop());
            } catch (InterruptedException ignore){}
        }
    }
}
