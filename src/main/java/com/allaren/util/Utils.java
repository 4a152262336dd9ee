package com.allaren.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Contains various general utility methods.
 *
 */
public class Utils {
	private static Logger logger = Logger.getLogger(Utils.class);

	/**
	 * Returns the properties that are read from the passed <code>file</code>.
	 * @param file The properties file.
	 * @return Returns the properties that are read from the passed <code>file</code>.
	 * @throws IOException
	 */
	public static Properties getProperties(File file) throws IOException {
		Properties props = new Properties();
		FileInputStream fis = new FileInputStream(file);
		try {
			// Properties.load(InputStream) reads the file as ISO 8859-1.
			props.load(fis);
		} finally {
			fis.close();
		}
		return props;
	}
	
	/**
	 * Zips the file that is referenced by <code>input</code> to <code>zipFile</code>.
	 * @param input The file to zip.
	 * @param zipFile The target zip file.
	 * @throws Exception
	 */
	public static void zipFile(File input, File zipFile) throws Exception {
		BufferedInputStream fis = new BufferedInputStream(new FileInputStream(input));
		ZipOutputStream fos = null;
		try {
			fos = new ZipOutputStream(new FileOutputStream(zipFile));
			// The archive holds one entry, named after the input's file name without its directory.
			ZipEntry zipEntry = new ZipEntry(input.getName());
			fos.putNextEntry(zipEntry);
			int size = 1024;
			int bytesRead = 0;
			byte[] data = new byte[size];
			while ((bytesRead = fis.read(data, 0, size)) != -1) {
				fos.write(data, 0, bytesRead);
			}
			fos.flush();
			
			// Closing the zip stream writes its central directory; the file is not a valid zip
			// until then, so an error here is thrown.
			fos.close();
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
		}
	}
	
	/**
	 * GZips the file that is referenced by <code>input</code> to <code>gzipFile</code>.
	 * @param input The file to gzip.
	 * @param gzipFile The target gzip file.
	 * @throws Exception
	 */
	public static void gzipFile(File input, File gzipFile) throws Exception {
		FileInputStream fis = new FileInputStream(input);
		GZIPOutputStream gos = null;
		try {
			gos = new GZIPOutputStream(new FileOutputStream(gzipFile));
			IOUtils.copy(fis, gos);
			// finish writes the gzip trailer; without it the output is incomplete.
			gos.finish();
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(gos);
		}
	}
	
	public static boolean isURL(String url) {
        try {
                // Only the syntax and a known protocol are checked; nothing is fetched. A host
                // name without a scheme gives false.
                new URL(url);
                return true;
        } catch (MalformedURLException e) {
                return false;
        }
    }
	
	/**
	 * Reads the contents of the <code>array</code> into a list and returns it.
	 * @param array The array to copy into a list.
	 * @return Returns a list which is filled with all elements of the <code>array</code>.
	 */
	public static List<String> arrayToList(String[] array) {
		// Returns a new mutable list, unlike the fixed-size view from Arrays.asList.
		List<String> list = new Vector<String>();
		for (String str : array) {
			list.add(str);
		}
		return list;
	}

	/**
	 * Returns true if the passed string contains an integer value.
	 * @param str The value to test.
	 * @return Returns true if the passed string contains an integer value.
	 */
	public static boolean isInteger(String str) {
		if (str == null) {
			return false;
		}
		
		try {
			// The value must fit in an int: '2147483648' gives false, and so do surrounding
			// spaces.
			Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		
		return true;
	}

	/**
	 * Formats the passed date using the passed formatString.
	 * @param formatString The format specification.
	 * @param date The date to format.
	 * @return Returns a formatted string.
	 */
	public static String formatDate(String formatString, Date date) {
		// SimpleDateFormat holds mutable state, so one is created per call rather than shared. An
		// invalid pattern throws IllegalArgumentException.
		SimpleDateFormat sf = new SimpleDateFormat(formatString);
		return sf.format(date);
	}
	
	/**
	 * Concats all strings of <code>array</code> using <code>separator</code>.
	 * @param array The array with the string elements to concat.
	 * @param separator The separator between the elements.
	 * @return Returns a string that contains <code>separator</code> between each element.
	 */
	public static String concat(String[] array, String separator) {
		List<String> list = Arrays.asList(array);
		return concat(list, separator);
	}
	
	/**
	 * Concats all strings of <code>array</code> using <code>", "</code>.
	 * @param array The array with the string elements to concat.
	 * @return Returns a string that contains <code>", "</code> between each element.
	 */
	public static String concat(String[] array) {
		List<String> list = Arrays.asList(array);
		return concat(list, ", ");
	}
	
	/**
	 * Concats all strings of <code>list</code> using <code>", "</code>.
	 * @param list The list with the string elements to concat.
	 * @return Returns a string that contains <code>", "</code> between each element.
	 */
	public static String concat(List<String> list) {
		return concat(list, ", ");
	}
	
	/**
	 * Concats all strings of <code>list</code> using <code>separator</code>.
	 * @param list The list with the string elements to concat.
	 * @param separator The separator between the elements.
	 * @return Returns a string that contains <code>separator</code> between each element.
	 */
	public static String concat(List<String> list, String separator) {
		// The separator goes only between elements: [a, b, c] with ', ' gives 'a, b, c', and an
		// empty list gives ''.
		Iterator<String> iter = list.iterator();

		StringBuffer sb = new StringBuffer();
		while (iter.hasNext()) {
			String str = iter.next();
			sb.append(str);
			if (iter.hasNext()) {
				sb.append(separator);
			}
		}

		return sb.toString();
	}
	
	/**
	 * Turns the two-character sequences backslash-n, backslash-t and backslash-r into newline, tab
	 * and carriage return. There is no escape for a literal backslash: backslash, backslash, n
	 * becomes a backslash and a newline. Null input throws.
	 */
	public static String unEscapeEscapeChars(String str) {
		// The indexOf checks only skip the replace; the result is the same without them.
		if (str.indexOf("\\n") > -1) {
			str = str.replace("\\n", "\n");
		}
		if (str.indexOf("\\t") > -1) {
			str = str.replace("\\t", "\t");
		}
		if (str.indexOf("\\r") > -1) {
			str = str.replace("\\r", "\r");
		}
		return str;
	}
	
}
