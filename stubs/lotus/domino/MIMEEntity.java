/*
 * Stand-in for the Lotus Notes/Domino Java API (lotus.domino), which no registry serves and whose
 * server can't be had here. It serves databases from this machine: the server is a local folder
 * and each database a JSON file in it (see Database). Only the members the connector calls.
 */
package lotus.domino;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

/**
 * One part of a MIME message read through javax.mail; its content is given still encoded, with
 * the encoding that getEncoding names.
 */
public class MIMEEntity {

	public static final int ENC_NONE = 0;
	public static final int ENC_BASE64 = 1;
	public static final int ENC_IDENTITY_7BIT = 2;
	public static final int ENC_IDENTITY_8BIT = 3;
	public static final int ENC_QUOTED_PRINTABLE = 4;

	private final Part part;
	private final MIMEEntity parent;
	private final Multipart siblings;
	private final int index;

	MIMEEntity(Part part, MIMEEntity parent, Multipart siblings, int index) {
		this.part = part;
		this.parent = parent;
		this.siblings = siblings;
		this.index = index;
	}

	public String getContentType() throws NotesException {
		return contentType().getPrimaryType();
	}

	public String getContentSubType() throws NotesException {
		return contentType().getSubType();
	}

	public String getCharset() throws NotesException {
		String charset = contentType().getParameter("charset");
		return charset != null ? charset : "us-ascii";
	}

	/**
	 * Here "binary" and any other encoding give ENC_NONE; Notes has more constants, such as
	 * ENC_IDENTITY_BINARY.
	 */
	public int getEncoding() throws NotesException {
		try {
			String[] values = part.getHeader("Content-Transfer-Encoding");
			String encoding = values != null ? values[0].trim().toLowerCase() : "";
			switch (encoding) {
			case "base64":
				return ENC_BASE64;
			case "7bit":
				return ENC_IDENTITY_7BIT;
			case "8bit":
				return ENC_IDENTITY_8BIT;
			case "quoted-printable":
				return ENC_QUOTED_PRINTABLE;
			default:
				return ENC_NONE;
			}
		} catch (Exception e) {
			throw new NotesException(4000, e.getMessage());
		}
	}

	public Vector<MIMEHeader> getHeaderObjects() throws NotesException {
		Vector<MIMEHeader> headers = new Vector<MIMEHeader>();
		try {
			for (Enumeration<?> e = part.getAllHeaders(); e.hasMoreElements();) {
				Header header = (Header) e.nextElement();
				headers.add(new MIMEHeader(header.getName(), header.getValue()));
			}
		} catch (Exception e) {
			throw new NotesException(4000, e.getMessage());
		}
		return headers;
	}

	/**
	 * The content as it stands in the message, before its transfer encoding is undone.
	 */
	public String getContentAsText() throws NotesException {
		try {
			InputStream raw = part instanceof MimeMessage ? ((MimeMessage) part).getRawInputStream()
					: ((MimeBodyPart) part).getRawInputStream();
			return getEncoding() == ENC_NONE ? IOUtils.toString(raw, getCharset()) : new String(IOUtils.toByteArray(raw));
		} catch (Exception e) {
			throw new NotesException(4000, e.getMessage());
		}
	}

	public MIMEEntity getFirstChildEntity() throws NotesException {
		try {
			Object content = part.getContent();
			if (content instanceof Multipart && ((Multipart) content).getCount() > 0) {
				return new MIMEEntity(((Multipart) content).getBodyPart(0), this, (Multipart) content, 0);
			}
			return null;
		} catch (Exception e) {
			throw new NotesException(4000, e.getMessage());
		}
	}

	public MIMEEntity getNextSibling() throws NotesException {
		try {
			if (siblings != null && index + 1 < siblings.getCount()) {
				return new MIMEEntity(siblings.getBodyPart(index + 1), parent, siblings, index + 1);
			}
			return null;
		} catch (Exception e) {
			throw new NotesException(4000, e.getMessage());
		}
	}

	public MIMEEntity getParentEntity() {
		return parent;
	}

	private ContentType contentType() throws NotesException {
		try {
			return new ContentType(part.getContentType());
		} catch (Exception e) {
			throw new NotesException(4000, e.getMessage());
		}
	}

}
