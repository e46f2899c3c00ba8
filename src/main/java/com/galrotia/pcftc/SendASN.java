/*
 * Uploads files from the toHub directory to the configured client_url, one HTTP POST per file, and
 * moves each file answered with a 2xx status into the archive directory under a timestamp prefix.
 * The server's reply for an accepted file is saved into fromHub under the same prefixed name. The
 * constructor parses the arguments, and process drops the first remaining one, hands the rest to
 * doSend as glob patterns, then calls sendEmail and exits. doSend retries only the files that
 * failed, for up to maxRetries passes, and checkName filters names both when listing and before
 * each send.
 */
package com.galrotia.pcftc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.logging.log4j.Level;

public class SendASN extends PCFTC {
  /**
   * Rejects a name longer than 64 characters, one with a character outside filenameAlphabet, one
   * starting or ending with '.' or a space, or one with a reserved prefix, and logs the reason.
   * The character test runs first, so "a b#" logs only filename_has_invalid_chars.
   */
  public boolean checkName( String name )
  {
    int len = name.length();
    if ( len > 64 ) {
      logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "filename_too_long", new Object[] {name}, null );
      return false;
    }
    char[] c = name.toCharArray();
    for ( int j = 0; j < len; j++ ) {
      if ( filenameAlphabet.indexOf( c[j] ) < 0 ) {
	logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "filename_has_invalid_chars", new Object[] {name}, null );
	return false;
      }
    }
    if ( filenameBadStart.indexOf( c[0] ) >= 0 ) {
      logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "filename_invalid_start", new Object[] {name, name.substring( 0, 1 )}, null );
      return false;
    }
    if ( filenameBadStart.indexOf( c[len - 1] ) >= 0 ) {
      logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "filename_invalid_end", new Object[] {name, name.substring( len - 1 )}, null );
      return false;
    }
    // Only the first three letters are compared, ignoring case, so "com1.txt" and "Contract.txt"
    // are both rejected; names shorter than three characters skip this test.
    if ( len >= 3 ) {
      if ( "CON".regionMatches( true, 0, name, 0, 3 ) ||
	   "COM".regionMatches( true, 0, name, 0, 3 ) ||
	   "LPT".regionMatches( true, 0, name, 0, 3 ) ||
	   "NUL".regionMatches( true, 0, name, 0, 3 ) ||
	   "PRN".regionMatches( true, 0, name, 0, 3 ) ) {
	logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "filename_has_invalid_prefix", new Object[] {name}, null );
	return false;
      }
    }
    return true;
  }

  /**
   * checkDir throws unless toHub is a readable directory. Entries are not checked here for being
   * regular files; doSend does that before sending.
   */
  public List getFilesToSend( List vFilePattern ) throws Exception {
    checkDir( "tohub_dir", toHub );
  
    List vFiles = new ArrayList();
    String[] saList = toHub.list();
    int iSize = saList.length;
    if ( vFilePattern.size() > 0 ) {
        Pattern pattern = globPattern( vFilePattern );
        for ( int i = 0; i < iSize; i++ ) {
            String strFileName = saList[i];
            if ( ! checkName( strFileName ) ) {
                continue;
	    }
            if ( pattern.matcher( strFileName ).matches() ) {
	        vFiles.add( new File( toHub, strFileName ) );
	    }
        }
	// An empty result is reported only for a single pattern without '*' or '?', which names one
	// file; wildcard patterns that match nothing are silent.
	if ( vFiles.size() == 0 ) {
	    if ( vFilePattern.size() == 1 ) {
		String strFileName = (String)vFilePattern.get(0);
		if ( strFileName.indexOf( '*' ) < 0 &&
		     strFileName.indexOf( '?' ) < 0 ) {
		    logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "no_such_file", new Object[] {strFileName, toHub}, null );
		}
	    }
	}
    }
    else {
      for ( int i = 0; i < iSize; i++ ) {
        String strFileName = saList[i];
        if ( ! checkName( strFileName ) ) {
	  continue;
	}
        File file = new File( toHub, strFileName );
        vFiles.add( file );
      }
    }
    return vFiles;
  }

  // sendFile returns an HTTP response code, or 500 when the file could not be sent.
  public int sendFile( File file, String strDatePrePender, StringBuffer sb ) {
    logger.l7dlog( org.apache.logging.log4j.Level.INFO, "send_file", new Object[] {file, file.getPath(), file.getName(), strDatePrePender}, null );
    logger.l7dlog( org.apache.logging.log4j.Level.INFO, "send_file_size", new Object[] {new Long( file.length() )}, null );
    PostMethod post = null;
    FileInputStream fis = null;
    // An open failure returns 500 with an empty buffer, which doSend places in its retry list.
    try { 
      fis = new FileInputStream( file ); 
    } catch ( IOException e ) {
      logger.l7dlog( org.apache.logging.log4j.Level.INFO, "send_file_open_failure", new Object[] {file, e}, null );
      if ( fis != null ) {
        try {
          fis.close();
        } catch( Exception ee ) { }
      }
      return 500;
    }

    try {
      String strURL = (String)config.get( "client_url" );
      logger.l7dlog( org.apache.logging.log4j.Level.DEBUG, "send_file_put_url", new Object[] {strURL}, null );
      post = new PostMethod( strURL ) {
	// Force the connection to be closed after the request.
        @Override
        public int execute( HttpState s, HttpConnection c ) throws HttpException, IOException {
          setConnectionCloseForced( true );
          return super.execute( s, c );
        }
      };
      post.addRequestHeader( "File-Name", file.getName() );
      post.addRequestHeader( "Content-Type", "plain/text" );
      post.addRequestHeader( "Client-Version", Version.CVS_TAG );

      // Send with an explicit content length rather than chunked.
      int contentLength = (int)file.length();
      post.setRequestContentLength( contentLength );
      post.setRequestBody( fis );

      // Request Expect: 100-Continue header, so that HTTP response
      // codes can be detected before writing the file.
      post.setUseExpectHeader( true );

      // A Bailout is passed on so that an interrupt ends the run.

      int status = 500;
      try {
	status = runMethod( post, new Long( file.length() ) );
      }
      catch ( Bailout b ) {
	throw b;
      }
      catch ( Exception e ) {
        logger.l7dlog( org.apache.logging.log4j.Level.INFO, "send_file_failure", new Object[] {e}, null );
	return 500;
      }
      // A status of -1 from runMethod is reported as a timeout; the 30 second sleep spaces out the
      // next attempt, and the 500 returned puts the file on doSend's retry list.
      if ( status == -1 ) {
        logger.l7dlog( org.apache.logging.log4j.Level.INFO, "send_file_timeout", new Object[] {}, null );
	// Backoff and retry
        try { Thread.sleep( 30000 /*msec*/ ); } catch ( Exception ee ) { }
	return 500;
      }

      // Any 2xx counts as success; a failure while saving the reply is ignored, so doSend still
      // archives the file.
      if ( status >= 200 && status < 300 ) {
	logger.l7dlog( org.apache.logging.log4j.Level.INFO, "send_file_success", new Object[] {file, file.getPath(), file.getName(), strDatePrePender}, null );
	
	// Write the archive file, also surviving the case that
	// there's trouble.

	try {
	  persistResponse( post, file, strDatePrePender );
	}
	catch ( Exception e ) {
	  ;  // A failure to save the response does not change the result.
	}

	return status;
      }

      // If getStatusText throws NullPointerException, the logged reason stays "Timeout"; sc has
      // already been set to status, so the real code is returned.
      int sc = 500;
      String reason = "Timeout";
      String text;
      try {
	sc = status;
        reason = post.getStatusText();
      }
      catch ( NullPointerException e ) {
        ;  // Considered harmless
      }

      logger.l7dlog( org.apache.logging.log4j.Level.INFO, "send_file_failure", new Object[] {reason}, null );

      // Let the body show up in some form
      try {
	// The body is copied into sb so that doSend can search it for an ErrorMessage element; a null
	// result from readable adds nothing.
	text = readable( post.getResponseBodyAsString() );
	if ( text != null ) {
	  logger.l7dlog( org.apache.logging.log4j.Level.INFO, "send_file_failure_body", new Object[] {text}, null );
	  sb.append(text);
	}
      }
      catch ( NullPointerException e ) {
        ;  // Considered harmless
      } catch ( IOException ioe ) { // getResponseBodyAsString()
      	logger.l7dlog( org.apache.logging.log4j.Level.FATAL, "send_file_failure_body", new Object[] {"IOException: " + ioe.getMessage()}, null );
      }

      return sc;
    }
    finally {
      // Runs on every path once the stream is open, including early returns and a rethrown
      // Bailout, so the connection is released and the file closed.
      if ( post != null ) { post.releaseConnection(); }
      try {
        fis.close();
      } catch ( Exception e ) { }
    }
  }

  /**
   * Writes the reply body to fromHub as the prefix plus the file name. A missing fromHub is
   * created with mkdir, one level only; an uncreatable or unwritable directory throws. Errors
   * during the copy are swallowed.
   */
  public void persistResponse( PostMethod post, File file, String strDatePrePender ) throws Exception {
    String strFileName;
    File arcfile;
    InputStream is = null;
    BufferedOutputStream bos = null;

    // Ensure that the output directory exists.
    if ( ! fromHub.isDirectory() ) {
      logger.l7dlog( org.apache.logging.log4j.Level.WARN, "config_not_directory", new Object[] {"fromhub directory",fromHub.getPath()}, null );
      if ( ! fromHub.mkdir() ) {
        logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "mkdir_failure", new Object[] {"fromhub directory",fromHub.getPath()}, null );
        throw new Exception( fromHub.getPath() + " did not exist - failed when trying to create" );
      }

    }
    else if ( ! fromHub.canWrite() ) {
      logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "dir_write_failure", new Object[] {fromHub.getPath()}, null );
      throw new Exception( "Could not write to " + fromHub.getPath() );
    }

    strFileName = strDatePrePender + file.getName();

    arcfile = new File( fromHub, strFileName );
    try {
      is = post.getResponseBodyAsStream();
      bos = new BufferedOutputStream (new FileOutputStream( arcfile ));
      int iOffset = 0;
      byte[] baBuff = new byte [ BUFFER_SIZE ];
      // Reads until read returns -1; a zero-length read writes nothing.
      while ( iOffset != -1 ) {
        iOffset = is.read( baBuff );
        if ( iOffset > 0 )
          bos.write( baBuff, 0, iOffset );
      }
    } catch ( Exception e ) {
      // Considered harmless
    } finally {
      try {
        if( is != null ) is.close();
        if( bos != null ) bos.close();
      } catch ( Exception e ) { }
    }
  }

  /**
   * The pattern gives year.month.day.hour.minute.second.millis followed by a dot, so the prefix
   * joins straight onto a file name. kk counts hours 1 to 24, so midnight shows as 24, and SS pads
   * milliseconds to at least two digits: 5 ms gives "05", 123 ms gives "123".
   */
  public String calcDatePrePender() {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.kk.mm.ss.SS.");
    Date dateCurrentTime = new Date();
    String strTime = formatter.format( dateCurrentTime );
    return strTime;
  }

  /**
   * Each pass sends every file in the list. A 2xx moves it to the archive, a 4xx is logged and
   * dropped, a 500 whose body holds an ErrorMessage element without "Third Party Send Error" is
   * logged and dropped, and any other result keeps it for the next pass. With maxRetries of 0
   * nothing is sent and every listed file is reported as unsent.
   */
  public void doSend( List filePattern) throws Exception {
    List files = getFilesToSend( filePattern );

    for ( int i = 0; i < maxRetries; i++ ) {
	List failed = new ArrayList();

	int count = files.size();
	for ( int k = 0; k < count; k++ ) {
	    File file = (File) files.get(k);
	    // These checks repeat on every pass, since a file can change between passes; a file
	    // skipped here is not added to failed, so it is not retried.
	    if ( ! file.exists() ) {
	      logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "file_disappeared", new Object[] {file}, null );
	      continue;
	    }
	    if ( ! file.isFile() ) {
	      logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "bad_file_type", new Object[] {file}, null );
	      continue;
	    }

	    String filename = file.getName();
	    if ( ! checkName( filename ) ) {
	      continue;
	    }
	    if ( file.length() == 0 )
	    {
	      logger.l7dlog( org.apache.logging.log4j.Level.WARN, "file_zero_length", new Object[] {file.getName()}, null );
	      continue;
	    }
	    // A missing archive directory is created with mkdir; failure throws and ends the whole run
	    // through process.
	    if ( ! archive.isDirectory() ) {
	      logger.l7dlog( org.apache.logging.log4j.Level.WARN, "config_not_directory", new Object[] {"archive_dir",archive.getPath()}, null );
	      if ( ! archive.mkdir() ) {
	        logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "mkdir_failure", new Object[] {"archive_dir",archive.getPath()}, null );
	        throw new Exception( archive.getPath() + " did not exist - failed when trying to create" );
	      }
	    }

	    String strDatePrePender = calcDatePrePender();
	    // The prefix is computed per attempt; an existing archive file of the same name is never
	    // overwritten, and the file is dropped from retries.
	    File arcfile = new File( archive, strDatePrePender + filename );
	    if ( arcfile.exists() ) {
	      // An archive name collision; the file is not sent.
	      logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "archive_collision", new Object[] {filename, archive}, null );
	      continue;
	    }

	    // StringBuffer will hold the response body for examination
	    StringBuffer sbResponseHold = new StringBuffer();

	    int result = sendFile( file, strDatePrePender, sbResponseHold );
	    if ( result >= 200 && result < 300 ) {
	      // A failed move is only logged; the file stays in toHub but is not retried in this run.
	      if ( ! file.renameTo( arcfile ) ) {
		logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "move_failed", new Object[] {file, arcfile}, null );
	      }
	    }
	    // Client errors: don't keep asking
	    else if ( result >= 400 && result < 500 ) {
	      logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "send_file_rejected", new Object[] {file, file.getPath(), filename}, null );
	    }
	    // Server side errors that are not recoverable: leave the file
	    // in place and notify the user that the problem file needs
	    // attention.
	    else if (
	    	result == 500 && sbResponseHold.toString().indexOf( "<ErrorMessage>" ) != -1 &&
	    	sbResponseHold.toString().indexOf( "Third Party Send Error" ) == -1 ) {
	      logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "send_file_failure_server_error", new Object[] {sbResponseHold.toString()}, null );
	    }
	    else {
	      failed.add( file );
	    }
	}
	files = failed;   // Eg., re-try only failed files
    }

    for ( int k = 0; k < files.size(); k++ ) {
        File file = (File) files.get(k);
	String filename = file.getName();
        // The parent directory's name, which is toHub's name, is logged as the target.
        String target = file.getParentFile().getName();
        logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "send_file_after_retries", new Object[] {file, target, filename, new Integer( maxRetries ) }, null );
    }
  }

  public static void main( String[] args ) {
    SendASN app = new SendASN( args );
    app.process();
  }

    /**
     * The arguments left by parseArguments; process removes the first one and the rest are file
     * patterns.
     */
    List remains = null;

  public SendASN( String[] args ) {
    super();
    initRootLoggers();
    remains = parseArguments( args );
  }

  public void process() {
    int iRetCode = 0;
    try {
        remains.remove( 0 );
    }
    catch ( Exception e ) {
        ;
        // No file patterns given; all files are then sent.
    }

    try {
      doSend( remains );
    }
    catch ( Bailout b ) {
      // A bailout ends the run without an error code.
    }
    catch ( ThreadDeath t ) {
      // The ThreadDeath is rethrown so the thread really stops; System.exit is then not reached,
      // though the finally block still runs.
      iRetCode = -1;
      throw t;
    }
    catch ( Throwable t ) {
      iRetCode = -1;
      // The stack trace is logged only when both debug and verbose are set.
      if ( debug && verbose ) {
        logger.l7dlog( org.apache.logging.log4j.Level.FATAL, "unknown_exception", new Object[] {t}, t );
      } else {
        logger.l7dlog( org.apache.logging.log4j.Level.FATAL, "unknown_exception", new Object[] {t}, null );
      }
    }
    finally {
      // Runs on every path, including a Bailout or a rethrown ThreadDeath.
      sendEmail();
    }

    System.exit( iRetCode );
  }

  /**
   * Logs and throws unless the path is an existing, readable directory.
   */
  public void checkDir( String strName, File file ) throws Exception {
      if ( ! file.isDirectory() ) {
        logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "config_not_directory", new Object[] {strName, file.getPath() }, null );
        throw new Exception( strName + " must be an existing directory; was given " + file.getPath() );
      }
      if ( ! file.canRead() ) {
        logger.l7dlog( org.apache.logging.log4j.Level.ERROR, "dir_read_failure", new Object[] {file.getPath()}, null );
        throw new Exception( "Could not read from " + file.getPath() );
      }
  }

  /**
   * Size in bytes of the buffer used to copy a reply body to disk.
   */
  public static final int BUFFER_SIZE = 256;

  // Characters allowed in file names, and those a name may not start or end with
  public static final String filenameBadStart = ". ";
  public static final String filenamePunctuation = "-_";
  public static final String filenameAlphabet;

  static {
    int i;
    String alphabet = filenameBadStart + filenamePunctuation;
    for ( i = '0'; i <= '9'; i++ ) { alphabet += (char) i; }
    for ( i = 'A'; i <= 'Z'; i++ ) { alphabet += (char) i; }
    for ( i = 'a'; i <= 'z'; i++ ) { alphabet += (char) i; }
    filenameAlphabet = alphabet;
  }
}
