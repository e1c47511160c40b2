/*
 * Static helpers: literal substring replacement, plus guesses about the handset made from the
 * names a canvas gives fixed key codes.
 */
import javax.microedition.lcdui.Canvas;

public final class Utils
{
    public static String replace(String text, String search, String replace)
    {
        if(text == null || search == null || replace == null || search.length() == 0)
        {
            return text;
        }
        
        if(text.indexOf(search) == -1)
	{
	    return text;
	}

	StringBuffer newPhrase = new StringBuffer(text.length());
	int posStart;
	// Consumes text piece by piece: replace("a-b-c", "-", "+") appends "a+", then "b+", leaving
	// "c" for the final append, giving "a+b+c".
	while((posStart = text.indexOf(search)) != -1)
	{
	    newPhrase.append(text.substring(0, posStart)).append(replace);
	    text = text.substring(posStart + search.length());
	}
	newPhrase.append(text);

	return newPhrase.toString();
    }
    
    public static boolean isMotorola(Canvas canvas)
    {
        try
        {
            // Any throwable, such as getKeyName rejecting an undefined code, is caught and
            // reported as false.
            if("Send".equals(canvas.getKeyName(-14)) || "Enter".equals(canvas.getKeyName(-14)))
            {
                return true;
            }
            
            return false;
        }
        catch(Throwable t)
        {
            return false;
        }
    }
    
    public static boolean isIden(Canvas canvas)
    {
        try
        {
            if("PTT".equals(canvas.getKeyName(-50)))
            {
                return true;
            }
            return false;
        }
        catch(Throwable t)
        {
            return false;
        }
    }
}
