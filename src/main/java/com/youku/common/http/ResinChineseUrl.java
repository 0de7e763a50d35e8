/*
 * Reads query parameters from a raw request-URI byte buffer and decodes their values as GBK. The
 * constructor pulls the buffer from a Resin request, parses it into a map of keys to raw value
 * bytes, and stores itself on the request under STORE_KEY. getParameter decodes a value on first
 * use and caches it.
 */
package com.youku.common.http;

import com.caucho.server.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses query parameters straight from Resin's raw URI buffer so that GBK encoded values can be decoded.
 */
public class ResinChineseUrl {

	public static final String STORE_KEY = "_resin_chinese_request";

	private HttpRequest request = null;

	/**
	 * Keys map to raw value bytes; a trailing segment with no '=' is stored with a null value.
	 */
	private Map<String, Parameter> paramMap = null;

	private String defaultEncoding = null;

	/**
	 * Only a Resin HttpRequest is parsed; with any other request or null the map stays empty.
	 */
	public ResinChineseUrl(HttpServletRequest request) {
		paramMap = new HashMap<String, Parameter>();

		if (request instanceof HttpRequest) {
			this.request = (HttpRequest) request;

			byte[] buffer = this.request.getUriBuffer();
			int uriLength = this.request.getUriLength();

			parseBuffer(buffer, uriLength);

			this.request.setAttribute(STORE_KEY, this);
		} else if (request != null) {
			System.out.println("ERROR : " + this.getClass().getName() + ":" + request.getClass().getName() + " : isn't com.caucho.server.http.HttpRequest");
		}
	}

	/**
	 * Scans bytes up to uriLength, not the array length; '=' ends a key, '&' or '#' ends a value,
	 * and any byte with its high bit set marks the current value as non-ASCII.
	 */
	public void parseBuffer(byte[] buffer, int uriLength) {
		if (buffer == null || buffer.length <= 0) {
			return;
		}

		int startIndex = 0, valStartIndex = 0;
		String key = null, value = null;

		boolean isAscii = true;

		for (int i = 0; i < uriLength; ++i) {
			// Only the first '?' starts the query; later ones fall through to the other checks.
			if (buffer[i] == '?' && startIndex == 0) {
				startIndex = i + 1;
			} else if (buffer[i] == '=') {
				key = new String(buffer, startIndex, i - startIndex);

				valStartIndex = i + 1;
				isAscii = true;
			} else if (buffer[i] == '&' || buffer[i] == '#') {
				Parameter param = new Parameter();
				param.setData(Arrays.copyOfRange(buffer, valStartIndex, i));
				param.setAscii(isAscii);//配置参数属性

				if (paramMap != null) {
					paramMap.put(key, param);
					key = null;//置空,主要人工解析完后, uri末尾无&导致kv得不到保存
				}

				isAscii = true;
				startIndex = i + 1;
			} else if (!isAscii(buffer[i])) {
				isAscii = false;
			}

			if (i == uriLength - 1) {//uri最后一段内容
			//boundary control
				if (key == null) {
					// With no pending key, the tail is a bare name, so "…&print" maps "print" to
					// null.
					key = new String(buffer, startIndex, uriLength - startIndex);

					paramMap.put(key, null);
				} else {
					Parameter param = new Parameter();
					param.setData(Arrays.copyOfRange(buffer, valStartIndex, i + 1));
					param.setAscii(isAscii);

					if (paramMap != null) {
						paramMap.put(key, param);
					}
				}
			}
		}
	}

	private boolean isAscii(byte data) {
		// A byte with its high bit clear is 7-bit ASCII.
		if ((0x80 & data) == 0) {
			return true;
		} else {
			return false;
		}
	}

	enum EncodeType {
		UTF8, GBK
	}

	private static String decode(String str, EncodeType encType) throws UnsupportedEncodingException {
		String returnVal = null;
		if (encType == EncodeType.GBK) {
			returnVal = java.net.URLDecoder.decode(str, "GBK");
		} else if (encType == EncodeType.UTF8) {
			returnVal = java.net.URLDecoder.decode(str, "UTF8");
		}

		return returnVal;
	}

	private EncodeType getEncodeType() {
		return EncodeType.GBK;
	}

	/**
	 * Returns null for an unknown key, a bare name or a decoding failure.
	 */
	public String getParameter(String key) {
		String returnVal = null;

		if (paramMap == null) {
			return null;
		}

		Parameter param = paramMap.get(key);
		if (param == null) {
			return (returnVal);
		}

		returnVal = param.getValue();
		if (returnVal == null) {
			try {
				// All bytes below 0x80 means the value is percent-escaped text, so it is
				// URL-decoded as GBK. Otherwise the raw bytes are GBK text.
				if (param.isAscii()) {
					returnVal = decode(new String(param.getData()), getEncodeType());
				} else {
					returnVal = new String(param.getData(), "GBK");
				}

				// Caching lets later calls skip decoding.
				param.setValue(returnVal);
			} catch (Exception e) {
				return null;
			}

		}

		return returnVal;
	}

	/**
	 * Returns the undecoded bytes.
	 */
	public byte[] getParameterData(String key) {
		if (paramMap == null)
			return (null);
		Parameter param = paramMap.get(key);
		if (param == null)
			return (null);
		return param.getData();
	}

	/**
	 * "keyword" maps to the bytes "%C3%C0%C5%AE", and "print" has no '=', so this prints null.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		ResinChineseUrl s = new ResinChineseUrl(null);
		String uri = "v?keyword=%C3%C0%C5%AE&print";
		s.parseBuffer(uri.getBytes(), uri.getBytes().length);
		System.out.println(s.getParameter("print"));
	}
}
