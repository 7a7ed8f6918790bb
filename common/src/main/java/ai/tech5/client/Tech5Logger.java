/*
 * Builds one shared logger when the class loads, attaching a file handler under ./logs that uses
 * the one-line format; callers reach it through getLogger.
 */
package ai.tech5.client;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Tech5Logger
{
    private final static Logger _logger;
    
    private static FileHandler _fh; 

    static
    {
        _logger = Logger.getLogger(Tech5Logger.class.getName());
        _fh = null;
        try
        {
            File f = new File("./logs");
            if (!f.exists())
                f.mkdirs();
            
            // Rotates across up to 5000 files of about 100 MB each, and appends to existing files
            // instead of truncating them.
            _fh = new FileHandler("./logs/tech5Logger.log", 100000000, 5000, true);
            _logger.addHandler(_fh);
            _fh.setFormatter(new Tech5Formatter());            
        }
        catch (IOException ex)
        {
            Tech5Logger.getLogger().log(Level.SEVERE, ex.getMessage(), ex);

        }
        catch (Exception ex)
        {
            Tech5Logger.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }

    }

    public static Logger getLogger()
    {
        return _logger;
    }

}
