/*
 * Exits the process with status 0 after a delay unless cancelled: startInstance starts a
 * non-daemon thread that sleeps for the timeout, then prints the time and info and calls
 * System.exit. stopInstance interrupts that sleep so the thread ends quietly.
 */
package jk.utils;

public class TimeoutExit implements Runnable{
	final long timeout;
	String info;
	Thread t;
	//返回实例，调用stopInstance停止
	public static TimeoutExit startInstance(long timeout,String info){
		if(timeout<=0) throw new IllegalArgumentException("超时时间必须大于0:"+timeout);
		final TimeoutExit instance=new TimeoutExit(timeout, info);
		instance.t.start();
		return instance;
	}
	public static void stopInstance(TimeoutExit instance){
		if(instance!=null&&instance.t!=null){
			if(instance.t.isAlive()&&!instance.t.isInterrupted()){
				instance.t.interrupt();
			}
		}
	}
	private TimeoutExit(long timeout,String info){
		this.timeout=timeout;
		this.info=info;
		if(this.timeout>0) t= new Thread(this);
	}
	@Override
	public void run() {
		try {
			Thread.sleep(timeout);
			System.out.printf("%1$tF %1$tT %2$s",System.currentTimeMillis(),info);
			System.exit(0);
		} catch (InterruptedException e) {
		}
	}
	public static void main(String[] args) {
		// With a 1000 ms timeout and 1800 ms of sleeping, the timer fires first and the process
		// exits before the normal-exit line prints.
		TimeoutExit.startInstance(1000,"发送超时退出");
		try {
			Thread.sleep(400);
			Thread.sleep(1400);
			System.out.println("正常退出");
		} catch (InterruptedException ignore) {
		}
	}
}
