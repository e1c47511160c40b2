/*
 * Shows a full-screen canvas filled with a background color and a centered image, then switches
 * the display to the next screen on a key or pointer press or, when the timeout is positive, after
 * that many milliseconds on a background thread. Before switching, it polls every 250 ms until the
 * memory master reports initialized, then tells it the splash was shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements Runnable
{
	private Display display;
	private Displayable next;
	private Image image;
	/**
	 * Zero or negative means no timer.
	 */
	private int dismissTime = -1;
	/**
	 * Set by the first press or timer expiry, under the splash's lock, so only one goes on.
	 */
	private boolean dismissed = false;
	private int bgColor;
	
	private MemoryMaster memoryMaster;
	
	public SplashScreen(Display display, Displayable next, Image image, String[] text, int dismissTime, int bgColor, MemoryMaster memoryMaster)
	{
		this.display = display;
		this.next = next;
		this.image = image;
		this.dismissTime = dismissTime;
		this.bgColor = bgColor;
		this.memoryMaster = memoryMaster;
	}
	
	protected void paint(Graphics graphics)
	{
		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.drawImage(image, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
	}
	
	protected void showNotify()
	{
		if(dismissTime > 0)
		{
		    (new Thread(this)).start();
		}
	}
	
	private void dismiss()
	{
		synchronized(this)
		{
		    if(dismissed)
		    {
			return;
		    }
		    // Set before waiting, so later key presses or the timer thread return at the guard above.
		    dismissed = true;
		}
		
		while(!memoryMaster.initialized)
		{
		    try
		    {
				Thread.currentThread().sleep(250);
		    }
		    catch(Throwable t) {}
		}
		
		display.setCurrent(next);
		memoryMaster.splashScreenShown();
	}
	
	protected void keyPressed(int keyCode)
	{
		dismiss();
	}
	
	protected void pointerPressed(int x, int y)
	{
		dismiss();
	}
	
	public void run()
	{
		if(dismissTime > 0)
		{
			try
			{
				Thread.currentThread().sleep(dismissTime);
			}
			catch(Exception e) {}
			// Checked again because a press during the sleep may already have dismissed the
			// splash.
			if(!dismissed)
			{
			    dismiss();
			}
		}
	}
}
