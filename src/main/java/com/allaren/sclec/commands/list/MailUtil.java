package com.allaren.sclec.commands.list;

import com.allaren.sclec.RuntimeContext;
import com.allaren.util.Output;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.Message;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.QCodec;
import org.apache.log4j.Logger;

public class MailUtil {
	private static Logger logger = Logger.getLogger(MailUtil.class);
	
	public static String getSource(Message msg) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		msg.writeTo(baos);
		return baos.toString();
	}
	
	public static void printSource(Message msg) throws Exception {
		Output output = RuntimeContext.CONTAINER.getComponent(Output.class);
		msg.writeTo(output.getOut());
	}
	
	/**
	 * When the declared charset is unsupported, falls back to the raw body bytes read as a String
	 * in the platform default charset. Other failures propagate to the caller.
	 */
	public static Object getMessageContent(Message msg) throws Exception {
		Object content = null;
		try {
			content = msg.getContent();
		} catch (UnsupportedEncodingException e) {
			logger.debug(e.getMessage(), e);
			logger.info("Unsupported encoding: " + e.getMessage() + 
					        ". Trying to convert raw inputstream to String..");
			logger.debug("message type: " + msg.getContentType());
			logger.trace("getting inputstream...");
			InputStream is = msg.getInputStream();
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 		
			int i = is.read();
			while (i > -1) {
				baos.write(i);
				i = is.read();
			}
				
			is.close();
			
			logger.trace("gotinputstream...");			
			content = new String(baos.toByteArray());
		}
		
		return content;
	}
	
	/**
	 * Decodes the encoded words one by one and joins them, dropping the white space between two
	 * encoded words. A word is decoded with QCodec. If QCodec rejects it and it contains ?B?, the
	 * text between the last two '?' is decoded as base64 using the charset named between index 2
	 * and the next '?'. For example, "=?UTF-8?B?SGk=?=" gives charset UTF-8, payload "SGk=",
	 * result "Hi". Otherwise, or when the charset is unknown, the input is returned unchanged.
	 */
	public static String decodeRFC1522(String text)  {
		try {
			logger.debug("Decoding " + text);
			String[] words = (text == null ? "" : text).split("(?<=\\?=)\\s+(?==\\?)", 2);
			if (words.length > 1) {
				return decodeRFC1522(words[0]) + decodeRFC1522(words[1]);
			}
			QCodec codec = new QCodec();
			return codec.decode(text);
		} catch (DecoderException de) {
			logger.warn(de.getMessage(), de);
			boolean isBase64 = text.contains("?B?");
			 
			if (isBase64) {
				logger.debug(text + " is base64 encoded: ");			
				int ind = text.lastIndexOf("?");
				String newText = text.substring(0, ind);
				ind = newText.lastIndexOf("?");
				newText = newText.substring(ind+1);
				// Index 2 assumes the text starts with the two-character "=?" prefix.
				String charSet = text.substring(2, text.indexOf("?", 3));
				logger.debug("char set: " + charSet);								
				byte[] txt = Base64.decodeBase64(newText);
				try {
					newText = new String(txt, charSet);
					return newText;
				} catch (UnsupportedEncodingException e) {
					logger.warn(e.getMessage(), e);
					return text;
				}				
			} else {
				return text;
			}
		} 
	}
}
