/*
 * Splits a string into tokens separated by any character of delimiters. hasMoreTokens stores the
 * skipped-to position in savedPosition, and the following nextToken starts there instead of
 * scanning again. With returnDelims set, delimiters are not skipped and each comes back as a
 * one-character token. So "a,,b" split on "," yields a, comma, comma and b instead of just a and
 * b.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Minimal tokenizer that mimics java.util.StringTokenizer without depending on it.
 */
public class TextTokenizer implements Enumeration
{
    private int currentPosition = 0;
    private int savedPosition = -1;
    private int maxPosition;
    private String str;
    private String delimiters;
    private boolean returnDelims;
    private boolean delimsChanged = false;

    public TextTokenizer(final String str, final String delimiters, final boolean returnDelimiters)
    {
        this.str = str;
        this.maxPosition = str.length();
        this.delimiters = delimiters;
        this.returnDelims = returnDelimiters;
    }

    public TextTokenizer(final String str, final String delimiters)
    {
        this(str, delimiters, false);
    }

    /**
     * Returns startPos unchanged when returnDelims is set. A null delimiters string throws
     * NullPointerException.
     */
    private int skipDelimiters(int startPos)
    {
        if (delimiters == null)
            throw new NullPointerException();
        int position = startPos;
        while (!returnDelims && position < maxPosition)
        {
            char c = str.charAt(position);
            if (delimiters.indexOf(c) >= 0)
            {
                position++;
                continue;
            }
            break;
        }
        return position;
    }

    private int scanToken(int startPos)
    {
        int position = startPos;
        while (position < maxPosition)
        {
            char c = str.charAt(position);
            if (delimiters.indexOf(c) >= 0)
                break;
            position++;
        }
        // An empty scan means the token starts on a delimiter, which then becomes a one-character
        // token. nextToken only calls this below maxPosition, so charAt stays in range.
        if (returnDelims && startPos == position)
        {
            char c = str.charAt(position);
            if (delimiters.indexOf(c) >= 0)
                position++;
        }
        return position;
    }

    public boolean hasMoreTokens()
    {
        savedPosition = skipDelimiters(currentPosition);
        return (savedPosition < maxPosition);
    }

    public String nextToken()
    {
        currentPosition = ((savedPosition < 0) || delimsChanged)
                ? skipDelimiters(currentPosition) : savedPosition;
        delimsChanged = false;
        // A saved position is used once and then cleared, so a later call without hasMoreTokens
        // skips delimiters itself.
        savedPosition = -1;
        if (currentPosition >= maxPosition)
            throw new NoSuchElementException();
        int start = currentPosition;
        currentPosition = scanToken(currentPosition);
        return str.substring(start, currentPosition);
    }

    public boolean hasMoreElements()
    {
        return hasMoreTokens();
    }

    public Object nextElement()
    {
        return nextToken();
    }
}
