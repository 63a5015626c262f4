package com.alsarel.connector.notes.app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.mail.internet.MimeUtility;

import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotesMIMEValue {

	private static Logger log = LoggerFactory.getLogger(NotesMIMEValue.class);

	/**
	 * Returns the text body of a MIME document, preferring HTML over plain text
	 * and skipping attachment parts.
	 */
	@SuppressWarnings("unchecked")
	public String getMIMEText(Document doc, Session session) throws NotesException, UnsupportedEncodingException {

		// Conversion is switched off while MIME parts are read and back on at the end, also when
		// reading throws.
		session.setConvertMIME(false);

		String value = "";
		String htmlValue = "";
		String plainValue = "";

		try {
			MIMEEntity mime = doc.getMIMEEntity();
			if (mime != null) {
				// Only a multipart top-level entity is walked; anything else is decoded as one part.
				if ("multipart".equals(mime.getContentType())) {
					MIMEEntity next;
					for (MIMEEntity entity = mime.getFirstChildEntity(); entity != null; entity = next) {
						boolean isAttachment = false;

						Vector headers = entity.getHeaderObjects();
						if (headers.size() > 0) {
							for (int i = 0; i < headers.size(); i++) {
								MIMEHeader header = (MIMEHeader) headers.elementAt(i);
								if ("Content-Disposition".equals(header.getHeaderName())
										&& "attachment".equals(header.getHeaderVal())) {
									isAttachment = true;
									break;
								}
							}
						}

						if (!isAttachment) {
							if ("text".equalsIgnoreCase(entity.getContentType())) {
								try {
									if ("plain".equalsIgnoreCase(entity.getContentSubType())) {
										plainValue = getMIMEdecodedValue(entity);
									}

									if ("html".equalsIgnoreCase(entity.getContentSubType())) {
										htmlValue = getMIMEdecodedValue(entity);
									}
									// HTML wins over plain text; a later text part overwrites an
									// earlier one of the same subtype.
									value = htmlValue.isEmpty() ? plainValue : htmlValue;
								} catch (Exception e) {
									log.error(e.getMessage(), e);
								}
							}
						}

						// depth-first walk: child, then sibling, then the parent's sibling
						next = entity.getFirstChildEntity();
						if (next == null) {
							next = entity.getNextSibling();
							if (next == null) {
								next = entity.getParentEntity();
								if (next != null) {
									next = next.getNextSibling();
								}
							}
						}
					}
				} else {
					try {
						value = getMIMEdecodedValue(mime);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		} finally {
			session.setConvertMIME(true);
		}

		return value;
	}

	private String getMIMEdecodedValue(MIMEEntity mime) throws Exception {

		// ISO-2022-KR (KS_C_5601-1987) : 이메일 html 포맷에서 charcode 지정에 따라 들어오는
		// 경우가 있는데,
		// MS Outlook 및 대부분의 메일 클라이언트에서는 해당 charcode 지정이 되어 있더라도 READ 하지 않으므로,
		// 변환에 참고만 하고 저장은 KS5987 이나 KSC5601이 아닌 EUC-KR으로 한다.

		String value = mime.getContentAsText();
		int encoding = mime.getEncoding();

		String charSet = mime.getCharset();
		// Korean aliases are decoded as EUC-KR, and us-ascii or no charset as UTF-8, since ASCII is
		// a subset of UTF-8.
		if ("ISO-2022-KR".equalsIgnoreCase(charSet) || "KS_C_5601-1987".equalsIgnoreCase(charSet)) {
			charSet = "EUC-KR";
		} else if (charSet == null || "us-ascii".equalsIgnoreCase(charSet)) {
			charSet = "UTF-8";
		}

		if (value == null) {
			return "";
		} else {
			if (encoding == MIMEEntity.ENC_NONE) {
				// no decode
			} else if (encoding == MIMEEntity.ENC_BASE64) {
				byte[] base64 = Base64.decodeBase64(value);
				value = new String(base64, charSet);
			} else {
				// Turns the text back into bytes in the part's charset before MIME decoding.
				InputStream bis = new ByteArrayInputStream(value.getBytes(charSet));
				InputStream is = null;
				if (encoding == MIMEEntity.ENC_IDENTITY_7BIT) {
					is = MimeUtility.decode(bis, "7bit");
				} else if (encoding == MIMEEntity.ENC_IDENTITY_8BIT) {
					is = MimeUtility.decode(bis, "8bit");
				} else if (encoding == MIMEEntity.ENC_QUOTED_PRINTABLE) {
					is = MimeUtility.decode(bis, "quoted-printable");
				}

				// Unknown encodings leave the value undecoded.
				if (is != null) {
					value = IOUtils.toString(is, charSet);
				}
			}
		}

		return value;
	}
}
