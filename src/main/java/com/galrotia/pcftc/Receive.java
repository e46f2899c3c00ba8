package com.galrotia.pcftc;

import com.galrotia.common.crypto.PGP.HSPGPUtil;
import com.galrotia.common.crypto.PKCS7.CryptoService;
import com.galrotia.common.crypto.PKCS7.CryptoUtil;
import com.galrotia.common.saxsoap.SOAPEnvelope;
import com.galrotia.pcftc.cryptoptions.DecryptOptions;
import com.galrotia.pcftc.db.DBInit;
import com.galrotia.pcftc.db.FileHistory;
import com.galrotia.pcftc.gui.receive.ReceiveProgressShellSharedComponents;
import com.galrotia.pcftc.scheduler.SchedulerUtil;
import com.galrotia.pcftc.soap.ListFiles;
import com.galrotia.pcftc.soap.RemoteFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.quartz.SchedulerException;

/**
 * Responsible for receiving files from the HubNet.
 */
public class Receive extends PCFTC {
	
	/**
	 * Constant receive.complete
	 */
	// The receive.complete state file is named by the MD5 value of the
	// received file. These state files are kept for pending decrypt operations.
	protected final static String LOCK_FILE_STATUS_RECEIVE_COMPLETE = "receive.complete";
	
	/**
	 * Constant receive.started
	 */
	protected final static String LOCK_FILE_STATUS_RECEIVE_STARTED = "receive.started";
	
	/**
	 * Temporary decryption work file for receive Crypto file processing.
	 */
	protected final static String TEMP_DECRYPT_FILE_EXTENSION =
		".dectmp";
	
	/**
	 * Sets the Receive Shell shared components. 
	 */
	protected ReceiveProgressShellSharedComponents m_sharedComponents = null;
	
	/**
	 * Checks to see if there is enough space in the local receive directory to receive all the files.
	 *
	 * @param files Files to receive.
	 * @param needed The needed space in bytes.
	 */
	public void checkSpaceAvailable(List files, long needed) {
		long space = getSpaceAvailable(fromHub);
		Iterator iter = files.iterator();
		while (iter.hasNext()) {
			Object[] pair = (Object[]) iter.next();
			String target = (String) pair[0];
			String filename = (String) pair[1];
			File file = new File(fromHub, target);
			file = new File(file, filename);
			if (file.exists() && file.isFile()) {
				if (isFileEncrypted(target)) {
					// A file already present under fromHub/target/filename will be replaced, so
					// its size is taken off the requirement. It is doubled for encrypted traders
					// to match the doubling in getFileList.
					needed -= file.length() * 2; // an encrypted file needs room for both the encrypted and the decrypted copy
				} else {
					needed -= file.length();
				}
			}
		}
		// One shortfall aborts the whole receive through Bailout, and no file in the list is
		// fetched.
		if (needed > space) {
			logger.l7dlog(
				Level.FATAL,
				"receive_file_insufficient_space",
				new Object[] { new Long(space), new Long(needed)},
				null);
			throw new Bailout();
		}
	}
	
	/**
	 * Gets the file list for the trader and globs.
	 *
	 * @param trader Trader to get file list from.
	 * @param globs List of globs to filter the file list with.
	 */
	public List<Object[]> getFileList(String trader, List globs) {
		List<Object[]> result = new ArrayList<Object[]>();
		Pattern pattern = null;
		// With no globs the pattern stays null, and every file name matches.
		if (globs.size() > 0)
			pattern = globPattern(globs);
		if (trader != null) {
			List hubTraders = getTraders();
			Iterator iter = hubTraders.iterator();
			boolean good = false;
			while (iter.hasNext()) {
				String t = (String) iter.next();
				if (trader.equalsIgnoreCase(t)) {
					good = true;
					break;
				}
			}
			if (!good) {
				logger.l7dlog(
					Level.ERROR,
					"repudiated_trader",
					new Object[] { trader },
					null);
				// A trader the hub does not list yields an empty list. This is not an error, so
				// doReceive goes on with nothing to fetch.
				return result;
			}
		}
		logger.l7dlog(Level.DEBUG, "getFileList_start", new Object[0], null);
		// build up request
		SOAPEnvelope request = new SOAPEnvelope();
		request.body.add(new ListFiles());
		SOAPEnvelope response = sendSOAP(request, ListFiles.action);
		if (response == null) {
			logger.l7dlog(Level.FATAL, "getFileList_needs_response", new Object[0], null);
			throw new Bailout();
		}
		logger.l7dlog(Level.DEBUG, "getFileList_parsing_response", new Object[0], null);
		List list = null;
		try {
			list = (List) response.body.get(0);
		} catch (Exception e) {
			logger.l7dlog(
				Level.FATAL,
				"getFileList_parsing_failure",
				new Object[] { e },
				null);
			throw new Bailout();
		}
		long total = 0;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			RemoteFile remote = (RemoteFile) iter.next();
			logger.l7dlog(
				Level.DEBUG,
				"receive_file_list_entry",
				new Object[] { remote.PathInfo },
				null);
			// PathInfo is split on both "/" and "\". Exactly two segments, trader and file name,
			// are accepted.
			StringTokenizer tok =
				new StringTokenizer(remote.PathInfo, "/\\"); // this splits the actual PathInfo
			String rem_trader = tok.nextToken(); // first item in tokenizer is the trader name
			if ("".equals(trader))
				trader = tok.nextToken();
			String rem_filename = tok.nextToken(); // this is the file name
			if (tok.hasMoreElements()) {
				logger.l7dlog(
					Level.ERROR,
					"getFileList_path_too_long",
					new Object[] { remote.PathInfo },
					null);
				continue;
			}
			// Rejects ".", "..", empty names and names with separators, so the local path always
			// stays one level under fromHub/trader.
			if (!isSingleName(rem_trader) || !isSingleName(rem_filename)) {
				logger.l7dlog(
					Level.ERROR,
					"getFileList_path_too_long",
					new Object[] { remote.PathInfo },
					null);
				continue;
			}
			if ((trader == null || trader.equalsIgnoreCase(rem_trader))
				&& (pattern == null || pattern.matcher(rem_filename).matches())) {

				// An encrypted trader needs room for the encrypted copy and the decrypted copy.
				// For example, a 10 MB file counts as 20 MB.
				long size = remote.Length;
				if (isFileEncrypted(rem_trader))
					total += (size * 2);
				else total += size; // an encrypted file needs room for both the encrypted and the decrypted copy
				// Each entry is {trader, filename, size}. checkSpaceAvailable, getFiles and
				// doReceive all index the pair in this order.
				result.add(new Object[] { rem_trader, rem_filename, new Long(size)});
				// add the trader, file name and size of each matching file to the result list
			}
		}
		checkSpaceAvailable(result, total); // checks to see if we have enough local space to receive all the files in result
		return result;
	}
	
	/**
	 * Checks that a name denotes exactly one entry directly below its
	 * parent directory.
	 */
	private static boolean isSingleName(String name) {
		if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		// File.getName keeps only the last path segment. For example, "a/b" gives "b" and fails
		// the comparison, while "b" gives "b" and passes.
		return name.equals(new File(name).getName());
	}
	
	/**
	 * Receives the file using the parameters passed in and the config key
	 * values.
	 *
	 * @param file File to use as input.
	 * @param target Directory to receive file into.
	 * @param filename Name of file to receive.
	 * @param size File size to use.
	 *
	 * @return String md5 checksum, or null.
	 */
	public String receiveFile(File file, String target, String filename, Long size)
		throws InterruptedIOException {
		logger.l7dlog(
			Level.INFO,
			"receive_file",
			new Object[] { file, target, filename },
			null);
			logger.l7dlog(Level.INFO, "receive_file_size", new Object[]{size}, null);
		String urlStr = null;
		try {
			// The same URL is used later for the DELETE, so the hub copy removed is exactly the
			// one downloaded.
			urlStr =
				(String) config.get("client_url")
					+ "/fts/"
					+ URLEncoder.encode(target, "UTF-8") // target is the coded trader account
					+ "/"
					+ URLEncoder.encode(filename, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.l7dlog(
				Level.FATAL,
				"receive_file_url_failure",
				new Object[] { "", e },
				null);
			throw new Bailout();
		}
		GetMethod get = new GetMethod(urlStr);
		// If a partial file and a receive.started state file exist, add the
		// following headers to the request to restart the receive:
		// Range: bytes start-end
		// X-Received-Range-MD5: md5 of the bytes already received
		if (file.exists()) { // note that the file that is being tested is in the temp directory
			long lLength = file.length();
			logger.l7dlog(Level.DEBUG, "start_md5_receive_file_restart", new Object[]{file.getName()}, null);
			String strLocalMD5 = genMD5(file, lLength);
			logger.l7dlog(Level.DEBUG, "end_md5_receive_file_restart", new Object[]{file.getName(), strLocalMD5}, null);
			// first check if we have a complete received file,
			// if so we will want to remove it

			// we check to see if we have a receive.complete state file
			// if found and MD5 values match, then it means a previous
			// receive was completed, but did not finished post-receive
			// processing, such as copying for non-crypto reasons; or
			// retrying crypto processing for PGP or PKCS7.
			logger.l7dlog(Level.DEBUG, "receive_file_receive_complete_check", new Object[]{file.getName(), strLocalMD5}, null);
			// State files are named by the MD5 of the content. A receive.complete state for
			// exactly these bytes means an earlier receive finished, so its state is dropped and
			// no Range header is sent. The download then starts again from byte zero.
			File stateFile = calcStateFile(file, strLocalMD5);
			Properties stateFileProperties = loadPropertiesFromStateFile(stateFile);
			if (stateFileProperties != null && "receive.complete".equals(stateFileProperties.getProperty("status"))) {
				logger.l7dlog(Level.DEBUG, "receive_file_receive_complete_state", new Object[]{file.getName(), strLocalMD5}, null);
				deleteStateFile(file, strLocalMD5);
			} else {
				logger.l7dlog(Level.DEBUG, "receive_file_receive_started_check", new Object[]{file.getName()}, null);
				
				stateFile = calcStateFile(file, LOCK_FILE_STATUS_RECEIVE_STARTED);
				stateFileProperties = loadPropertiesFromStateFile(stateFile);
				if (stateFileProperties != null && "receive.started".equals(stateFileProperties.getProperty("status"))) {
					// Resume from the first byte not yet on disk through the last byte of the
					// file. For example, 4096 of 10000 bytes held locally gives "bytes=4096-9999".
					// The MD5 of the local prefix lets the server check that the bytes we keep
					// match its copy.
					get.addRequestHeader("Range", "bytes=" + lLength + "-" + (size.longValue() - 1));
					get.addRequestHeader("X-Received-Range-MD5", strLocalMD5);
					logger.l7dlog(Level.INFO, "receive_file_requesting_restart", new Object[]{file.getName(), new Long(lLength)}, null);
				}
			}
		}
		
		int status = runMethod(get, size);
		if (status == -1) {
			logger.l7dlog(Level.INFO, "receive_file_timeout", new Object[0], null);
			try {
				// Waits 30 seconds before reporting failure, so the next attempt in doReceive does
				// not start immediately.
				Thread.sleep(30000);
			} catch (Exception e) {
			} // ignore
			return null;
		} else if (status >= 200 && status < 300) {
			String hubProcessId = null;
			try {
				hubProcessId = get.getResponseHeader(HUB_PROCESS_ID).getValue();
			} catch (Exception e) { }
			String md5 = null;
			try {
				md5 = get.getResponseHeader("X-File-MD5").getValue();
			} catch (Exception e) { }
			String strContentRange = null;
			try {
				strContentRange = get.getResponseHeader("Content-Range").getValue();
			} catch (Exception e) { }
			BufferedOutputStream fos = null;
			try {
				// Append only when the server's Content-Range starts past zero. A server that
				// ignores Range and sends the whole body gets position 0, and the local file is
				// truncated instead of being appended to twice.
				long position = this.startPosition(strContentRange);
				if (position > 0) {
					logger.l7dlog(Level.INFO, "receive_file_performing_restart", new Object[]{file.getName(), new Long(position)}, null);
					fos = new BufferedOutputStream(new FileOutputStream(file, true /* append */));
				} else {
					logger.l7dlog(Level.INFO, "receive_file_from_zero", new Object[]{file.getName()}, null);
					fos = new BufferedOutputStream(new FileOutputStream(file));
				}
			} catch (IOException e) {
				logger.l7dlog(
					Level.FATAL,
					"receive_file_output_failure",
					new Object[] { file, e },
					null);
				throw new Bailout();
			}
			// Once we have opened up our file, we now create the receive.started state file. We will cleanup the 
			// receive.started state file upon receive.complete state file creation.
			File downloadStartedStateFile = calcStateFile(file, this.LOCK_FILE_STATUS_RECEIVE_STARTED);
			// We write out the state file here. This file only contains the status
			// string of receive.started.
			writeStateFile(downloadStartedStateFile, file, LOCK_FILE_STATUS_RECEIVE_STARTED, LOCK_FILE_STATUS_RECEIVE_STARTED, "", "");
			try {
				BufferedInputStream is =
					new BufferedInputStream(get.getResponseBodyAsStream());
				byte[] buf = new byte[BUFFER_SIZE];
				int len = -1;
				
				// If the GUI is not set, just copy the stream without
				// checking for user abort and without updating the
				// progress indicator.
				if (m_sharedComponents == null) {
					while ((len = is.read(buf)) >= 0) {
						fos.write(buf, 0, len);
					}
				} else {
					// Create a growing status message of how many kilobytes have
					// been received so far.
					long lContentLength = get.getResponseContentLength();
					// Declare and initialize our long kilobytes received variable.
					long lKilobytesReceived = 0;
					// populate the double floating point version for use in
					// percentage and remaining time calculations. To use in
					// these calculations, need to cast as floating point.
					double dContentLength = (double)lContentLength;
					// dBytesReceived is the double floating point received size
					// accumulator used to count when to update the kilobyte received/
					// remaining time calculation label.
					double dBytesReceived = 0.0;
					// Set the starting value for the percentage complete. 

					int percentComplete = 0;
					long lStartTime = System.currentTimeMillis();
					
					// update the output window before the transfer starts.
					m_sharedComponents.updateOutputWindow();
					while ((len = is.read(buf)) >= 0) {
						// Check if we have been asked to abort the receive process
						// by the user from the GUI session.
						if(!m_sharedComponents.getUserContinue())
							throw new InterruptedIOException("Receive processing aborted by user.");
						fos.write(buf, 0, len);
						// Integer division drops partial kilobytes. An 8192-byte read adds 8, and
						// a 1000-byte read adds 0. The % 32 test below is also true while the
						// count is still 0.
						lKilobytesReceived += (long)(len / 1024);
						// Accumulate the number of bytes received. The accumulated
						// size will be used with the system time to determine a
						// remaining time calculation.
						dBytesReceived += (double)len;
						// read() call finished, check if assessing a label
						// update is necessary (done every 32 Kilobytes).
						if (lKilobytesReceived % 32 == 0) {
							// get the elapsed time in milliseconds
							long lElapsedTime = System.currentTimeMillis() - lStartTime;
							// calculate elapsed milliseconds per received byte
							double dRate = lElapsedTime/dBytesReceived;
							// We want to calculate the number of seconds we think
							// are left to count. This is the total size, minus the
							// number of bytes received. We then multiply this number
							// by (elapsed time per received byte).
							double dBytesRemaining = 	dContentLength - dBytesReceived;
							// calculate the number of seconds needed to receive
							// this number of bytes based on the elapsed time per
							// received byte.
							String strRemainingTimeStamp = getTimeStamp((int)((dRate * dBytesRemaining)/1000));
							// Calculate the (integer) percent complete rounded down.
							

							percentComplete = (int)((dBytesReceived/dContentLength) * 100);

							String strStatusMsg =
								"Kilobytes received: " + lKilobytesReceived + " (" + percentComplete + "%). "+
								"Remaining time: " + strRemainingTimeStamp;
							// set the label with the calculated status text, and update
							// the GUI progress display in a common location.
							m_sharedComponents.setProgressBarLabel(strStatusMsg);
						}
					}
				}
				
			} catch (InterruptedIOException ioe) {
				// Rethrown so getFiles and doReceive stop the whole receive. The finally block
				// still closes the output file.
				logger.l7dlog(Level.INFO, "receive_file_failure", new Object[]{"Receive processing aborted by user.", target, filename}, null);
				// We re-throw the interrupted IO exception so our calling
				// procedure can identify the abort.
				throw new InterruptedIOException("Receive processing aborted by user.");
			} catch (Exception e) {
				logger.l7dlog(Level.INFO, "receive_file_failure", new Object[]{ e, target, filename }, null);
			} finally {
				try {
					fos.close();
				} catch (Exception e) {
					logger.l7dlog(Level.INFO, "receive_file_failure", new Object[]{e, target, filename}, null);
					return null;
				}
			}
			// Hashes the whole local file, including any prefix kept from an earlier partial
			// receive, against the server's X-File-MD5.
			if (!checkMD5(file, file.length(), md5)) {
				logger.l7dlog(
					Level.INFO,
					"receive_file_md5_failure",
					new Object[] { target, filename },
					null);
				return null;
			}
			// History is stored once the content is verified and before the hub copy is deleted. A
			// failed delete therefore still leaves a record of the receive.
			storeFileHistory(
				hubProcessId,
				null,
				filename,
				target,
				(String) config.get("client_login"),
				FileHistory.DIRECTION_RECEIVE);
			// delete file
			DeleteMethod delete = new DeleteMethod(urlStr) {
				public int execute(HttpState s, HttpConnection c) throws HttpException, IOException {
					setConnectionCloseForced(true);
					return super.execute(s, c);
				}
			};
			try {
				status = runMethod(delete, null);
			} catch(Bailout e) {
				throw e;
			} catch (Exception e) {
				logger.l7dlog(
					Level.INFO,
					"delete_file_failure",
					new Object[] { e, target, filename },
					null);
				// The file is already verified locally, so returning its MD5 lets processing go on
				// even though the hub delete failed. Bailout alone is passed up.
				return md5;
			}
			if (status == -1) {
				logger.l7dlog(Level.INFO, "delete_file_timeout", new Object[0], null);
				try {
					Thread.sleep(30000);
				} catch (Exception e) {
				} // ignore
				// The file is already verified locally, so a delete timeout returns its MD5 like
				// the other failed deletes.
				return md5;
			} else if (status >= 200 && status < 300) {
				logger.l7dlog(
					Level.INFO,
					"receive_file_success",
					new Object[] { file, target, filename, hubProcessId },
					null);
				return md5;
			} else {
				String reason = "Timeout";
				try {
					reason = delete.getStatusText();
				} catch (NullPointerException e) {  }
				logger.l7dlog(
					Level.INFO,
					"delete_file_failure",
					new Object[]{reason, target, filename},
					null);
				try {
					if (delete != null) {
						String text = readable(delete.getResponseBodyAsString());
						if (text != null) {
							logger.l7dlog(
								Level.INFO,
								"delete_file_failure_body",
								new Object[]{text},
								null);
						}
					}
				} catch (NullPointerException e) {
				} catch (IOException ioe) {
					logger.l7dlog(
						Level.FATAL,
						"send_file_failure_body",
						new Object[]{"IOException: " + ioe.getMessage() },
						null);
				}
				return md5; // the file was received even though the delete failed
			}
		} else {
			String reason = "Timeout";
			try {
				reason = get.getStatusText();
			} catch (NullPointerException e) { }
			logger.l7dlog(
				Level.INFO,
				"receive_file_failure",
				new Object[]{reason, target, filename},
				null);
			try {
				if (get != null) {
					String text = this.readable(get.getResponseBodyAsString());
					if (text != null) {
						logger.l7dlog(
							Level.INFO,
							"receive_file_failure_body",
							new Object[]{text},
							null);
					}
				}
			} catch (NullPointerException e) {
			} catch (IOException ioe) {
				logger.l7dlog(
					Level.FATAL,
					"send_file_failure_body",
					new Object[]{"IOException: " + ioe.getMessage()},
					null);
			}
			if(status >= 400 && status < 500)
				logger.l7dlog(Level.ERROR, "receive_file_rejected", new Object[]{file, target, filename}, null);
				
			return null;
		}
	}
	
	/**
	 * Formats the number of seconds passed in as [hh:]mm:ss.
	 *
	 * @return String containing the formatted time stamp.
	 * @param elapsedSeconds Number of seconds to format.
	 */
	public String getTimeStamp(int elapsedSeconds) {
		// Zero and negative values both give "00:00". For example, 3725 seconds gives "01:02:05"
		// and 59 gives "00:59". Hours are not capped, so 360000 seconds gives "100:00:00".
		if(elapsedSeconds < 1) // we want to see 00:00 instead of 0, so allow for that.
			return "00:00";
		int remdr = elapsedSeconds;
		int hours = remdr / 3600;
		remdr = (remdr % 3600);
		int minutes = remdr / 60;
		remdr = (remdr % 60);
		int seconds = remdr;
		StringBuffer sb = new StringBuffer("");
		if(hours > 0) { // provide hour markers
			// only when there is at least one hour.
			if(hours < 10) { // keep 0 justified
				sb.append("0");
			}
			sb.append(hours+":");
		}
		// keep minutes 0 justified.
		if(minutes < 10) {
			sb.append("0");
		}
		sb.append(minutes+":");
		// keep seconds 0 justified
		if(seconds < 10) {
			sb.append("0");
		}
		sb.append(seconds);
		return sb.toString();
	}
	
	/**
	 * Main receive processing.
	 *
	 * @param trader Trader to get file list from.
	 * @param filePattern List of file patterns to use for matching filenames.
	 * @throws InterruptedIOException Any error that affects the IO activity.
	 */
	public void doReceive(String trader, List filePattern) throws InterruptedIOException {
		updateOutputWindow();
		List<Object[]> files = getFileList(trader, filePattern); // each attempt replaces this list
		// with the files that failed to be received.
		if (files.size() == 0 && filePattern.size() == 1) {
			String pattern = (String) filePattern.get(0);
			if (pattern.indexOf("*") < 0 && pattern.indexOf("?") < 0) {
				logger.l7dlog(
					Level.ERROR,
					"no_such_file",
					new Object[] { filePattern, trader },
					null);
				return;
			}
		}
		updateOutputWindow();
		// Finishes decrypt or move work left over from earlier runs before new downloads are added
		// to temp.
		retryCrypto(trader);
		
		// one initial attempt plus maxRetries retries
		for (int j = 0; j <= maxRetries; j++) {
			startAttempt(files);
			try {
				files = getFiles(files);
			} catch (InterruptedIOException ioe) {
				throw new InterruptedIOException(ioe.getMessage());
			}
			endAttempt(files);
		}
		// Whatever is still in the list failed every attempt.
		for (int k = 0; k < files.size(); k++) {
			Object[] pair = files.get(k);
			String target = (String) pair[0];
			String filename = (String) pair[1];
			File file = new File(fromHub, target);
			file = new File(file, filename);
			logger.l7dlog(
				Level.ERROR,
				"receive_file_after_retries",
				new Object[] { file, target, filename, new Integer(maxRetries)},
				null);
		}
		setStatus(100, "Receive completed.");
		updateOutputWindow();
	}
	
	/**
	 * Start attempt processing.
	 *
	 * @param files Files to put through the start attempt processing.
	 */
	protected void startAttempt(List<Object[]> files) {
		// do nothing
	}
	
	/**
	 * End attempt processing.
	 *
	 * @param files Files to put through the end attempt processing.
	 */
	protected void endAttempt(List<Object[]> files) {
		// do nothing
	}
	
	/**
	 * Gets the files from the Hub server.
	 *
	 * @param files List of files to get.
	 * @return List of files that failed to be received.
	 */
	protected List<Object[]> getFiles(List files)
		throws InterruptedIOException {
		List<Object[]> failed = new ArrayList<Object[]>();
		int count = files.size();
		for (int k = 0; k < count; k++) {
			Object[] pair = (Object[]) files.get(k);
			String target = (String) pair[0];
			String filename = (String) pair[1];
			Long size = (Long) pair[2];
			File file = new File(fromHub, target); // construct a file object
			// Downloads land in fromHub/target/temp. Only processCrypto moves a finished file up
			// into the trader directory.
			file = new File(file, "temp"); // create a temp holding folder 
			if (!file.isDirectory()) { // checks to see if the temp directory already exists if not 
				file.mkdirs(); // create it
			}
			file = new File(file, filename); // the file to be received in the temp folder
			try {
				String strMD5 = receiveFile(file, target, filename, size);
				if (strMD5 == null) {
					failed.add(pair);
				} else {
					// First write the receive complete status file.
					// This has the MD5 signature that we see.
					File fileState = this.calcStateFile(file, strMD5);
					// The receive.complete state is written before receive.started is deleted. A
					// stop between the two steps therefore still leaves a state file behind, and
					// it is never left with none.
					writeStateFile(fileState, file, LOCK_FILE_STATUS_RECEIVE_COMPLETE, strMD5, null, null);
					// Now we delete the old receive.started state file, because
					// the receive completed.
					File previousStateFile = this.calcStateFile(file, this.LOCK_FILE_STATUS_RECEIVE_STARTED);
					previousStateFile.delete();
					processCrypto(file, target, filename, strMD5);
				}
			} catch (InterruptedIOException ioe) {
				throw new InterruptedIOException(ioe.getMessage());
			}
			updateOutputWindow(); // display the diagnostics while processing files on receive
		}
		return failed;
	}
	
	/**
	 * Retries the cryptography on the list of files if possible.
	 *
	 * @param trader Trader to retry cryptography on.
	 */
	protected void retryCrypto(String trader) {
		File[] dirs = null;
		if (trader == null) {
			dirs = fromHub.listFiles();
			if (dirs != null && dirs.length > 0) {
				for (int i = 0; i < dirs.length; i++) {
					if (dirs[i].isDirectory()) {
						retryCryptoTP(dirs[i].getName());
					} /* end if directory */
				} /* end for i */
			} /* end if dirs != null */
		} else {
			retryCryptoTP(trader);
		}
	}
	
	/**
	 * Retries the cryptography on the list of files if possible.
	 *
	 * @param trader Trader to retry cryptography on.
	 */
	protected void retryCryptoTP(String trader) {
		File workDir = null;
		File[] files = null;
		workDir = new File(fromHub, trader);
		workDir = new File(workDir, "temp");
		if (!workDir.isDirectory()) {
			return;
		} /* end if no temp dir */
		FilenameFilter ff = new FilenameFilter() {
			public boolean accept(File file, String strName) {
				// State files share the temp directory. Any name containing "hstate." is excluded
				// so it is not hashed or decrypted as a received file.
				return (strName.indexOf("hstate.") == -1);
			}
		};
		files = workDir.listFiles(ff);
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					logger.l7dlog(Level.DEBUG, "start_md5_receive_file_crypto_retry", new Object[]{files[i].getName()}, null);
					String strMD5 = this.genMD5(files[i], files[i].length());
					logger.l7dlog(Level.DEBUG, "end_md5_receive_file_crypto_retry", new Object[]{files[i].getName(), strMD5}, null);
					// only process once receive is complete.
					File fileState = this.calcStateFile(files[i], strMD5);
					// Only files whose MD5-named state file exists are retried, that is, receives
					// that completed. Partial downloads have just a receive.started state and are
					// left for the resume logic.
					if (fileState.exists()) processCrypto(files[i], trader, files[i].getName(), strMD5);
					updateOutputWindow();
				} /* end if file regular */
			} /* end for i */
		} /* end if files */
	}
	
	/**
	 * Identifies based on the config file if the file is encrypted or not.
	 *
	 * @return boolean
	 * @param strTarget A string containing the target of the transfer.
	 */
	protected boolean isFileEncrypted(String strTarget) {
		// The lookup key is lower-cased. For example, target "ABC" looks up "receive_decrypt_abc".
		String strKey = "receive_decrypt_" + strTarget;
		DecryptOptions deo =
			(DecryptOptions)hmCrypto.get(strKey.toLowerCase());
		if(deo != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Searches for a position in the Content-Range header if there is one
	 * and returns it if found. Returns 0 if no start position is given.
	 */
	protected long startPosition(String strContentRange) {
		if(strContentRange != null) {
			int idx = strContentRange.indexOf("bytes ");
			if(idx != -1){
				String strRange = strContentRange.substring(idx+"bytes ".length());
				String[] astr = strRange.split("-");
				if((astr != null) && (astr.length > 0)){
					if(astr[0].length() > 0) {
						// Parses the start offset after "bytes ". For example, "bytes
						// 4096-9999/10000" splits on "-" to "4096", giving 4096. A missing header
						// or one without "bytes " gives 0, which means a full download.
						long lPosition = Long.valueOf(astr[0].trim()).longValue();
						return lPosition;
					}
				}
			}
		}
		return 0L;
	}
	
	protected void processCrypto(
		File file,
		String strTarget,
		String strFilename,
		String strMD5) {
			
			String configKey = null;
			DecryptOptions decryptOptions = null;
			
			configKey = ("receive_decrypt_" + strTarget); // <-- this is the trader account name not directory name
			
			decryptOptions = (DecryptOptions) hmCrypto.get(configKey.toLowerCase());
			
			// With no options or no decrypt type, the file is treated as plain and only moved.
			if(decryptOptions == null || decryptOptions.getDecryptType() == null) {
				processCryptoNoCrypto(file, strTarget, strFilename, strMD5);
				return;
			}
			
			if(logger.isInfoEnabled())
				logger.l7dlog(Level.INFO,
				"decryption_config_decryption_type",
				new Object[] {decryptOptions.getDecryptType()},
				null);
				
			if(!validDecryptOptions(decryptOptions)) {
				logger.l7dlog(Level.ERROR,
				"decryption_config_invalid",
				new Object[] {strTarget, file.getName()},
				null);
				// Pop up the error, in case this is running in GUI mode.
				File stateFile = calcStateFile(file, strMD5);
				this.popupGUIErrorMessage("decryption_config_invalid", file, stateFile, strMD5, strTarget);
				return;
			}
			
			if(decryptOptions.getDecryptType() != null) {
				if(decryptOptions.getDecryptType().equalsIgnoreCase("pkcs7")) {
					processCryptoPKCS7(decryptOptions, file, strTarget, strFilename, strMD5);
				}
				else if(decryptOptions.getDecryptType().equalsIgnoreCase("pgp")) {
					processCryptoPGP(decryptOptions, file, strTarget, strFilename, strMD5);
				}
				else {
					logger.l7dlog(Level.ERROR,
					"decryption_config_error_unknown_decryption_type",
					new Object[] {decryptOptions.getDecryptType()},
					null);
				}
			}
			
		} /* end processCrypto */
		
		/**
		 * Validates the decryption options.
		 *
		 * @return boolean True if valid, false if not valid.
		 * @param decryptOptions The decryption options to validate.
		 */
		protected boolean validDecryptOptions(DecryptOptions decryptOptions) {
			
			String decryptType = null;
			
			decryptType = decryptOptions.getDecryptType();
			// A missing type counts as valid because it means no decryption. An unknown type is
			// invalid.
			if(decryptType == null)
				return true;
			
			if(decryptType.equalsIgnoreCase("pgp"))
				return validPGPDecryptOptions(decryptOptions);
			else if(decryptType.equalsIgnoreCase("pkcs7"))
				return validPKCS7DecryptOptions(decryptOptions);
			else
				logger.l7dlog(Level.ERROR,
				"decryption_config_error_unknown_decryption_type",
				new Object[] {decryptOptions.getDecryptType()},
				null);
			
			return false;
			
		}
		
		/**
		 * Validates the PGP decryption options.
		 *
		 * @return boolean True if valid, false if not valid.
		 * @param decryptOptions The decryption options to validate.
		 */
		protected boolean validPGPDecryptOptions(DecryptOptions decryptOptions) {
			
			boolean valid = true;
			
			if(decryptOptions.getPGPPassword() == null) {
				logger.l7dlog(Level.ERROR, "pgp_decrypt_options_invalid_password_missing", null);
				valid = false;
			}
			
			if(decryptOptions.getPGPSecKeyRing() == null) {
				logger.l7dlog(Level.ERROR, "pgp_decrypt_options_invalid_keyring_missing", null);
				valid = false;
			}
			
			return valid;
			
		}
		
		/**
		 * Validates the PKCS7 decryption options.
		 *
		 * @return boolean True if valid, false if not valid.
		 * @param decryptOptions The decryption options to validate.
		 */
		protected boolean validPKCS7DecryptOptions(DecryptOptions decryptOptions) {
			
			boolean valid = true;
			
			if(decryptOptions.getPKCS7KeyStoreName() == null) {
				logger.l7dlog(Level.ERROR, "pkcs7_decrypt_options_invalid_keystore_missing", null);
				valid = false;
			}
			
			if(decryptOptions.getPKCS7Password() == null) {
				logger.l7dlog(Level.ERROR, "pkcs7_decrypt_options_invalid_password_missing", null);
				valid = false;
			}
			
			return valid;
			
		}
		
		/**
		 * This method will process a file that doesn't indicate it is encrypted.
		 *
		 */
		protected void processCryptoNoCrypto(
			File file,
			String strTarget,
			String strFilename,
			String strMD5) {
				
				File parentDir = null;
				File toFile = null;
				boolean success = false;
				
				// Log that we don't need to decrypt it.
				if(logger.isInfoEnabled())
					logger.l7dlog(Level.INFO, "decryption_not_needed", new Object[0], null);
				
				// Find the parent directory of the temp directory the
				// file is in now, and move the file there.
				parentDir = file.getParentFile().getParentFile();
				// Now log the original name and the original directory
				// to move it to.
				if(logger.isDebugEnabled())
					logger.l7dlog(Level.DEBUG, "moving_to_parent_dir", new Object[] { strFilename, parentDir }, null);
				// With that info, we create a new file so we can move it out
				// of the temp directory and into the 'real' trader directory.
				toFile = new File(parentDir, strFilename);
				// Attempt to delete the old file, since we are overwriting it.
				// If we can't delete it, log it and try the rename anyway.
				if(toFile.exists()) {
					if(toFile.delete()) {
						if(logger.isInfoEnabled())
							logger.l7dlog(Level.INFO, "receive_overwrite_file", new Object[] { strFilename }, null);
					} else
						logger.l7dlog(Level.ERROR, "receive_unable_to_overwrite", new Object[] { strFilename }, null);
				}
				// Now we rename the file to the new name so it exists...
				success = file.renameTo(toFile);
				if(success == true) {
					if(logger.isDebugEnabled())
						logger.l7dlog(Level.DEBUG, "move_to_parent_dir_success", new Object[] { strFilename, parentDir }, null);
					// The state file is removed only after a successful move. A failed move keeps
					// it, so retryCryptoTP tries the move again on the next run.
					deleteStateFile(file, strMD5);
				} else
					logger.l7dlog(Level.ERROR, "move_to_parent_dir_fail", new Object[] { strFilename, parentDir }, null);
					
		}
		
		/**
		 * This method deletes the state file after processing is complete.
		 *
		 */
		protected void deleteStateFile(File file, String strMD5) {
			File fileState = calcStateFile(file, strMD5);
			fileState.delete();
			// We also delete the state file directory, finally
			// cleaning up all the state information.
			this.deleteStateDirectory(fileState);
		}
		
		/**
		 * This method will process PGP decryption.
		 *
		 */
		protected void processCryptoPGP(
			DecryptOptions decryptOptions,
			File file,
			String strTarget,
			String strFilename,
			String strMD5) {
				HSPGPUtil pgpUtil = null;
				PGPSecretKeyRingCollection keyRing = null;
				String password = null;
				char passwordChars[] = null;
				InputStream encryptedInput = null;
				File decryptWorkFile = null;
				OutputStream decryptWorkOutput = null;
				boolean decryptSuccess = true;
				File stateFile = null;
				
				if(logger.isInfoEnabled())
					logger.l7dlog(Level.INFO, "decryption_via_pgp", new Object[] {decryptOptions.getDecryptType()}, null);
					
				pgpUtil = new HSPGPUtil();
				stateFile = calcStateFile(file, strMD5);
				
				// Get the PGP secret keyring.
				keyRing = decryptOptions.getPGPSecKeyRing();
				if(keyRing == null) {
					logger.l7dlog(Level.ERROR, "decryption_config_error_no_keyring", new Object[0], null);
					decryptSuccess = this.popupGUIErrorMessage("decryption_config_error_no_keyring", file, stateFile, strMD5, strTarget);
					return;
				}
				
				// Get the PGP password.
				password = decryptOptions.getPGPPassword();
				if((password == null) || (password.trim().length() < 1)) {
					logger.l7dlog(Level.ERROR, "decryption_config_error_no_pgp_password", new Object[0], null);
					decryptSuccess = this.popupGUIErrorMessage("decryption_config_error_no_pgp_password", file, stateFile, strMD5, strTarget);
					return;
				}
				passwordChars = password.toCharArray();
				
				// Prepare the input stream.
				try {
					encryptedInput = new BufferedInputStream(new FileInputStream(file));
				} catch(FileNotFoundException e) {
					logger.l7dlog(Level.ERROR, "decryption_input_file_open_error", new Object[] { strFilename, strTarget, e }, e);
					// the state file is kept, so retryCryptoTP tries this decrypt again
					return;
				}
				
				// Prepare the output File and output stream.
				try {
					if(encryptedInput != null)
						decryptWorkFile = new File(file.getParentFile(), (file.getName() + TEMP_DECRYPT_FILE_EXTENSION));
				} catch(Exception e) {
					logger.l7dlog(Level.ERROR, "decryption_output_file_name_calculate_error", new Object[] { strFilename, strTarget, e }, e);
				}
				
				try {
					//create the work file , open it for output
					if(decryptWorkFile != null)
						decryptWorkOutput = new BufferedOutputStream(new FileOutputStream(decryptWorkFile, false));
				} catch(FileNotFoundException e) {
					logger.l7dlog(Level.ERROR, "decryption_output_file_open_error", new Object[] { strFilename, strTarget, e }, e);
				}
				
				// Now we have the secret key ring, the input stream and the output stream. So we can decrypt.
				try {
					if(encryptedInput != null && decryptWorkOutput != null) {
						
						// Perform the decrypt operation.
						logger.l7dlog(Level.INFO, "receive_file_decryption_start", new Object[] { strFilename, strTarget }, null);
						pgpUtil.decrypt(encryptedInput, decryptWorkOutput, keyRing, passwordChars);
						logger.l7dlog(Level.INFO, "receive_file_decryption_end", new Object[] { strFilename, strTarget }, null);
					}
				} catch(Exception e) {
					decryptSuccess = false;
					logger.l7dlog(Level.ERROR, "decryption_error", new Object[] { strFilename, e.getMessage() }, e);
					// Pop up the error, in case this is running in GUI mode.
					boolean copySuccess = popupGUIErrorMessage("decryption_error", file, stateFile, strMD5, strTarget);
					if(copySuccess == true) {
						//close the work file, but discard it
						try {
							if(decryptWorkOutput != null) {
								decryptWorkOutput.close();
								decryptWorkFile.delete();
							}
							if(encryptedInput != null)
								encryptedInput.close();
							if(!file.delete())
								logger.l7dlog(Level.INFO, "encrypted_file_delete_failure", new Object[] { strFilename, strTarget }, null);
							deleteStateFile(file, strMD5);
						} catch(IOException ioe) {
							logger.l7dlog(Level.ERROR, "decryption_output_file_close_error", new Object[] { strFilename, strTarget, e }, e);
						}
					}
				}
				
				// Make sure we close any streams, output file streams first,
				// then input file streams.
				try {
					if(decryptWorkOutput != null)
						decryptWorkOutput.close();
				} catch(IOException e) {
					logger.l7dlog(Level.ERROR, "decryption_output_file_close_error", new Object[] { strFilename, strTarget, e }, e);
				}
				try {
					if(encryptedInput != null)
						encryptedInput.close();
				} catch(IOException e) {
					logger.l7dlog(Level.ERROR, "decryption_input_file_close_error", new Object[] { strFilename, strTarget, e }, e);
				}
				
				//if decryption succeeded then
				if(decryptSuccess == true) {
					//Rename the file if it is valid
					if(decryptWorkFile.exists() && decryptWorkFile.length() > 0) {
						File finalFile = new File(file.getParentFile().getParentFile(), file.getName());
						logger.l7dlog(Level.INFO, "receive_file_crypto_temp_rename", new Object[] { decryptWorkFile.getName(), finalFile.getName() }, null);
						if(finalFile.exists())
							finalFile.delete();
						if(!decryptWorkFile.renameTo(new File(file.getParentFile().getParentFile(), file.getName()))) {
							// the state file is kept, so retryCryptoTP tries this decrypt again
							logger.l7dlog(Level.ERROR, "move_to_parent_dir_fail", new Object[] { strFilename, finalFile.getParent() }, null);
							return;
						}
						if(!file.delete())
							logger.l7dlog(Level.INFO, "encrypted_file_delete_failure", new Object[] { strFilename, strTarget }, null);
						//done delete temp dir
						deleteStateFile(file, strMD5);
					} else {
						// the state file is kept, so retryCryptoTP tries this decrypt again
						logger.l7dlog(Level.ERROR, "decryption_error", new Object[] { strFilename, "Expected target file not found" }, null);
					}
				} else //decryption failed, delete work file
					if(!decryptWorkFile.delete())
						logger.l7dlog(Level.INFO, "decrypt_work_file_delete_failure", new Object[] { strFilename, strTarget }, null);
						
		}
		
		/**
		 * This method will process PKCS7 decryption.
		 *
		 */
		protected void processCryptoPKCS7(
			DecryptOptions deo,
			File file,
			String strTarget,
			String strFilename,
			String strMD5) {
				// open the keystore
				String strKSFileName = deo.getPKCS7KeyStoreName();
				String strKSPassword = deo.getPKCS7Password();
				String strKSFormat = deo.getPKCS7Format();
				String strKSAlias = deo.getPKCS7Alias();
				File stateFile = calcStateFile(file, strMD5);
				
				if(logger.isInfoEnabled())
					logger.l7dlog(Level.INFO, "decryption_via_pkcs7", new Object[0], null);
					
				char[] caPKSPassword = null;
				if((strKSPassword != null) && (strKSPassword.length() > 0)) {
					caPKSPassword = strKSPassword.toCharArray();
				} else {
					logger.l7dlog(Level.ERROR, "decryption_config_error_no_password", new Object[0], null);
					// Returns without touching the state file, so the file stays in temp and is
					// retried on the next run.
					return;
				} /* parm check */
				// The loaded keystore is stored on the options, so later files for the same trader
				// skip loading it again.
				if(deo.getPKCS7KeyStore() == null) {
					KeyStore ks = null;
					
					if(strKSFileName != null) {
						// When no format is configured, it is derived from the keystore file's
						// extension.
						if(strKSFormat == null)
							strKSFormat = CryptoUtil.getKSFormatFromExt(strKSFileName);
						
						try {
							ks = CryptoUtil.loadKeyStore(new File(strKSFileName), caPKSPassword, strKSFormat);
							deo.setPKCS7KeyStore(ks);
						} catch(IOException e) {
							// Logged without returning. No keystore is set in this case, so the
							// check below skips decryption and the state file is kept.
							logger.l7dlog(Level.ERROR, "ssl_keystore_password_failure", null, e);
						} catch(Exception e) {
							logger.l7dlog(Level.ERROR, "ssl_keystore_failure", new Object[] { e }, null);
							return;
						}
						
					} /* end if kse file */
				} /* end if ks = null */
				
				File fileDecWork = null;
				
				if(deo != null) {
					if(deo.getPKCS7KeyStore() != null) {
						CryptoService cs = new CryptoService();
						// decrypt into a temporary work file next to the encrypted file
						try {
							fileDecWork = new File(file.getParentFile(), (file.getName() + TEMP_DECRYPT_FILE_EXTENSION));
						} catch(Exception ioe) {
							logger.l7dlog(Level.ERROR, "file_name_calculate_failure", new Object[] { strFilename, ioe.getMessage() }, ioe);
							return;
						}
						
						try {
							logger.l7dlog(Level.INFO, "receive_file_decryption_start", new Object[] { strFilename, strTarget }, null);
							cs.pkcs7DecryptFile(file, fileDecWork, deo.getPKCS7KeyStore(), strKSAlias, caPKSPassword);
							logger.l7dlog(Level.INFO, "receive_file_decryption_end", new Object[] { strFilename, strTarget }, null);
							// make sure that the file was really decrypted
							if(fileDecWork.exists() && (fileDecWork.length() > 0)) {
								// move the work file to the correct location
								File finalFile = new File(file.getParentFile().getParentFile(), file.getName());
								logger.l7dlog(Level.INFO, "receive_file_crypto_temp_rename", new Object[] { fileDecWork.getName(), finalFile.getName() }, null);
								if(finalFile.exists())
									finalFile.delete();
								if(!fileDecWork.renameTo(new File(file.getParentFile().getParentFile(), file.getName()))) {
									// the state file is kept, so retryCryptoTP tries this decrypt again
									logger.l7dlog(Level.ERROR, "move_to_parent_dir_fail", new Object[] { strFilename, finalFile.getParent() }, null);
									return;
								}
								// If the encrypted file cannot be deleted, the state file is kept
								// and no further cleanup is done.
								if(!file.delete()) {
									logger.l7dlog(Level.INFO, "encrypted_work_file_delete_failure", new Object[] { strFilename, strTarget }, null);
									return;
								}
								deleteStateFile(file, strMD5);
							} else {
								// The state file is kept, so retryCryptoTP will attempt this
								// decrypt again.
								logger.l7dlog(Level.ERROR, "decryption_error", new Object[] { strFilename, "Expected target file not found" }, null);
								// do not delete anything
								return;
							}
						} catch(Exception e) {
							logger.l7dlog(Level.ERROR, "decryption_error", new Object[] { strFilename, e.getMessage() }, e);
							if(!fileDecWork.delete())
								logger.l7dlog(Level.INFO, "encrypted_work_file_delete_failure", new Object[] { strFilename, strTarget }, null);
							// Pop up the error, in case this is running in GUI mode.
							boolean copySuccess = this.popupGUIErrorMessage("decryption_error", file, stateFile, strMD5, strTarget);
							if(copySuccess == true) {
								file.delete();
								this.deleteStateFile(file, strMD5);
							}
							return;
						}
					}
				}
				
		} /* end PKCS7 processing */
		
		/**
		 * Triggers receive.
		 *
		 */
		public void triggerReceive() throws org.quartz.SchedulerException {
			
			logger.l7dlog(Level.INFO, "scheduler_trigger_job", new Object[] { "PCJobs", "PCReceiveJob" }, null);
			
			Properties props = this.getQuartzPropertiesFromConfig();
			// We create the util, and pass the properties to it, then
			// the util makes a scheduler, and schedules the trigger
			SchedulerUtil schedUtil = new SchedulerUtil(props);
			// Runs the receive as the PCReceiveJob job in the PCJobs group through the scheduler,
			// not in this thread.
			schedUtil.triggerJob("PCJobs", "PCReceiveJob");
		}
		
		public static void main(String[] args) {
			Receive app = new Receive(args, null);
			try {
				app.process(PROC_FROM_CMD);
			} catch (InterruptedIOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		protected List remains = null;
		
		/**
		 * Creates a Receive from the command line arguments.
		 */
		public Receive(String[] args, Logger argLogger) {
			if (argLogger != null) {
				this.initClassLogger(this.getClass());
			} else {
				this.initRootLoggers();
			}
			// Log our main operation.
			logger.l7dlog(Level.INFO, "operation_receive", new Object[0], null);
			remains = parseArguments(args);
		}
		
		/**
		 * Creates a Receive that reports progress to the GUI shared components.
		 */
		public Receive(
			ReceiveProgressShellSharedComponents sharedComponents,
			String[] args,
			Logger argLogger) {
				this(args, argLogger);
				m_sharedComponents = sharedComponents;
		}
		
		/**
		 * Processes the command.
		 *
		 * @throws InterruptedIOException Any error that affects the IO activity.
		 */
		public void process(int iProcessMode) throws InterruptedIOException {
			String trader = null;
			boolean error = false;
			try {
				// The first remaining argument is the trader, and the rest are file patterns. With
				// no arguments, trader stays null, which means all traders.
				trader = (String) remains.get(0);
				remains.remove(0);
			} catch (Exception e) { /* nothing */
			} /* discard error */ // else cmd line has already complained
			
			try {
				if(configFileEncrypted == true)
					checkINIFilePasswordExpiration();
				
				// Here we either do the work, or depending on the flags
				// given on the command-line, we trigger the work tool.
				
				if(isRunningAsService() == true && iProcessMode == PROC_FROM_CMD) {
					this.triggerReceive();
				} else {
					new DBInit();
					this.doReceive(trader, remains);
				}
			} catch(InterruptedIOException ioe) {
				throw new InterruptedIOException(ioe.getMessage());
			} catch(org.quartz.SchedulerException se) {
				logger.l7dlog(Level.FATAL, "trigger_receive_manual_exception", new Object[] { se }, se);
			} catch (Bailout e) {
				error = true;
				// already complained
				if (iProcessMode == PROC_FROM_GUI)
					throw e;
			} catch(ThreadDeath e) {
				throw e;
			} catch (Throwable e) {
				
				error = true;
				
				if(debug && verbose) {
					logger.l7dlog(Level.FATAL, "unknown_exception", new Object[]{e}, e);
				} else {
					logger.l7dlog(Level.FATAL, "unknown_exception", new Object[]{e}, null);
				}
			} finally {
				//send an email if email_on_error is set to true and an error has occurred
				this.sendEmail();
			}
			// The process exits with status 1 only in mode 0.
			if (error && iProcessMode == PROC_FROM_CMD) {
				System.exit(1);
			}
		}
	}
