/*
 * Tests ResinChineseUrl, which decodes GBK query values from a raw request URI, whether the bytes
 * arrive percent-escaped or raw. One test stubs Resin's HttpRequest with Mockito to supply the URI
 * buffer and length, and checks that the object stores itself as a request attribute. Most tests
 * use the parse helper to feed bytes straight to parseBuffer.
 */
package com.youku.common.http;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.caucho.server.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Tests of ResinChineseUrl through Resin's own request class and the raw URI parser.
 */
public class ResinChineseUrlTest {

	private static ResinChineseUrl parse(byte[] uri) {
		// A null request keeps the constructor from reading anything, so only parseBuffer supplies
		// the query.
		ResinChineseUrl url = new ResinChineseUrl(null);
		url.parseBuffer(uri, uri.length);
		return url;
	}

	@Test
	public void readsResinRequestAndStoresItself() {
		byte[] uri = "/v?keyword=%C3%C0%C5%AE&print".getBytes();
		HttpRequest request = mock(HttpRequest.class);
		when(request.getUriBuffer()).thenReturn(uri);
		when(request.getUriLength()).thenReturn(uri.length);

		ResinChineseUrl url = new ResinChineseUrl(request);

		assertEquals("美女", url.getParameter("keyword"));
		verify(request).setAttribute(ResinChineseUrl.STORE_KEY, url);

		HttpServletRequest other = mock(HttpServletRequest.class);
		// A plain servlet request that isn't Resin's HttpRequest yields no parameters.
		assertNull(new ResinChineseUrl(other).getParameter("keyword"));
	}

	@Test
	public void parsesRawGbkAndQueryEdges() throws Exception {
		// GBK encoding puts raw non-ASCII bytes in the URI; w checks that a second '?' stays in
		// the value, and bare has no '=' so it gets no value.
		ResinChineseUrl url = parse("/v?q=美女&w=a?b&bare".getBytes("GBK"));
		assertEquals("美女", url.getParameter("q"));
		assertEquals("a?b", url.getParameter("w"));
		assertNull(url.getParameter("bare"));
		assertNull(url.getParameter("absent"));

		// The last parameter has no trailing '&', so the end of the buffer must close it.
		assertEquals("女", parse("/v?a=1&last=%C5%AE".getBytes()).getParameter("last"));
		// Non-ASCII bytes in the path don't make an escaped value raw.
		assertEquals("美", parse("/视频?k=%C3%C0".getBytes("GBK")).getParameter("k"));
	}

	@Test
	public void returnsRawValueBytes() throws Exception {
		// getParameterData returns the bytes undecoded, with the raw GBK and the escape text left
		// as they are.
		byte[] value = "美%C5%AE".getBytes("GBK");
		assertArrayEquals(value, parse("/v?q=美%C5%AE&x=1".getBytes("GBK")).getParameterData("q"));
	}

	@Test
	public void mainPrintsNull() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main's output is captured by swapping System.out, and the finally block puts it back
		// even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			ResinChineseUrl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("null", printed.toString().trim());
	}
}
