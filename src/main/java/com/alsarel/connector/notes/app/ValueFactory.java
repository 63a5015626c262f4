/*
 * Builds the field values for one Domino document, by turning each configured field name into
 * either a computed pseudo-field or content read from the document. Names starting with an
 * underscore are matched exactly and give ACL, date, database, view or attachment data, with lists
 * joined by the configured separator. Any other name is looked up in turn: MIME text for a "body"
 * field, then the supplied view-column map, then a document item matched ignoring case and read as
 * text, then the raw item value. Attachment data is extracted into files with unique names, and
 * the paths of the files written are returned.
 */
package com.alsarel.connector.notes.app;

import com.alsarel.connector.notes.util.NotesConfig;
import com.alsarel.connector.notes.util.NotesUtils;
import com.alsarel.connector.util.FilterUtils;
import com.alsarel.connector.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import lotus.domino.ACLEntry;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Session;
import lotus.domino.View;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueFactory {
    private static Logger log = LoggerFactory.getLogger(ValueFactory.class);
    /**
     * Joins only the values of multi-value items in getItemValue, and is separate from the
     * configured separator used for every other list.
     */
    private static final String MV_DELIMITER = ";";
    private NotesConfig config;
    /**
     * Used only to read the MIME text of a "body" field.
     */
    private NotesMIMEValue mime = new NotesMIMEValue();

    public ValueFactory(NotesConfig config) {
        this.config = config;
    }

    /**
     * A field whose value resolves to null gets no key at all, so a missing key means nothing was
     * found for that field; the capacity of twice the field count keeps the map from rehashing.
     */
    public Map<Object, Object> getValues(Document doc,
                                         List<ACLEntry> aclList,
                                         Map<String, String> viewFields,
                                         Session session
											) throws NotesException {

        Map<Object, Object> values = new HashMap<Object, Object>(config.getFieldNames().length * 2);

        for (String field : config.getFieldNames()) {
            Object value = getValue(doc, aclList, viewFields, field, session);
            if (value != null) {
                values.put(field, value);
            }
        }
        return values;
    }

    /**
     * The result type differs by field: most give strings, but "_FIELD" returns the viewFields map
     * itself.
     */
    public Object getValue(Document doc,
                           List<ACLEntry> aclList,
                           Map<String, String> viewFields,
                           String field,
                           Session session
									) throws NotesException {

        if ("_ACCESSLEVEL".equals(field)) {
            return getUniqueAccessLevel(aclList);
        } else if ("_CREATED".equals(field)) {
            return doc.getCreated().getLocalTime();
        } else if ("_CREATEDNORMAL".equals(field)) {
            Date date = NotesUtils.toJavaDate(config.getDatePattern(), doc.getCreated());
            return Utils.SIMPLE_DATETIME_FORMAT.format(date);
        } else if ("_DATABASE.NAME".equals(field)) {
            return doc.getParentDatabase().getFileName();
        } else if ("_DATABASE.PATH".equals(field)) {
            return doc.getParentDatabase().getFilePath();
        } else if ("_DATABASE.TITLE".equals(field)) {
            return doc.getParentDatabase().getTitle();
        } else if ("_DEFAULTACCESSLEVEL".equals(field)) {
            return getDefaultAccessLevel(aclList);
        } else if ("_DOCID".equals(field)) {
            return doc.getUniversalID();
        } else if ("_LASTMODIFIED".equals(field)) {
            return doc.getLastModified().getLocalTime();
        } else if ("_NAME".equals(field)) {
            return getACLNames(aclList);
        } else if ("_ACL".equals(field)) {
            return getACL(aclList);
        } else if ("_NOTEID".equals(field)) {
            return doc.getNoteID();
        } else if ("_UNIQUEID".equals(field)) {
            // Example: path "mail/a.nsf", separator "|" and UNID "ABC" give "mail/a.nsf|ABC".
            return doc.getParentDatabase().getFilePath() + config.getSeparator()
                    + doc.getUniversalID();
        } else if ("_VIEW".equals(field)) {
            return getViewNames(doc);
        } else if ("_FIELD".equals(field)) {
            return viewFields;
        } else if ("_ATTACHMENT.PATH".equals(field)) {
            // With no attachment items the joined result is an empty string, not null, so the key
            // is still put into the map.
            return StringUtils.join(getAttachmentPaths(doc), config.getSeparator());
        } else if ("_ATTACHMENT.NAME".equals(field)) {
            return StringUtils.join(getAttachmentNames(doc), config.getSeparator());
        } else if ("_ATTACHMENT.DATA".equals(field)) {
            // Asking for this field writes files into the temp directory on every call, one new
            // file per accepted attachment.
            return StringUtils.join(getAttachmentResource(doc, config.getTempDir()), config.getSeparator());
        } else if ("_ROLES".equals(field)) {
            return getRoles(aclList);
        }

        Object value = null;

        // The MIME path is taken only when the document has a MIME entity; an encoding error is
        // logged, leaves value null and falls through to the view fields and items.
        if ("body".equalsIgnoreCase(field) && doc.getMIMEEntity() != null) {
            try {
                value = mime.getMIMEText(doc, session);
            } catch (UnsupportedEncodingException e) {
                log.error(e.getMessage(), e);
            }
        }

        // A view-column value takes precedence over the document's own item of the same name.
        if (value == null && viewFields != null) {
            value = viewFields.get(field);
        }

        // getItem matches names ignoring case; if nothing matches, getItemValue asks Domino again
        // using the exact name.
        if (value == null) {
            Item item = this.getItem(doc, field);
            if (item != null) {
                value = getItemText(item, field);
            } else {
                value = getItemValue(doc, field);
            }
        }
        return value;
    }

    /**
     * Converts each element with toString and joins them, so ["a", "b"] gives "a;b"; a null or
     * empty vector gives null, and getValues then leaves the field out.
     */
    private String getItemValue(Document doc, String field) throws NotesException {

        String value = null;
        Vector itemValue = doc.getItemValue(field);

        if (itemValue != null && itemValue.size() > 0) {

            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < itemValue.size(); i++) {

                if (i > 0) buf.append(MV_DELIMITER);
                buf.append(itemValue.get(i).toString());
            }
            value = buf.toString();
        }
        return value;
    }

    /**
     * Rich text goes through the fallbacks in getRichText, while every other item type uses
     * getText directly.
     */
    private String getItemText(Item item, String field) throws NotesException {

        if (item == null) {
            return null;
        }

        if (item.getType() == Item.RICHTEXT) {
            RichTextItem rtItem = (RichTextItem) item;
            return getRichText(rtItem, field);
        } else {
            return item.getText();
        }
    }

    private String getRichText(RichTextItem item, String field) throws NotesException {
        String value = item.getText();

        // fall back to other text forms when getText() yields nothing
        if (StringUtils.isEmpty(value)) {
            value = item.getValueString();
            if (StringUtils.isEmpty(value)) {
                // If all three forms are empty, that last result is returned unchanged, empty or
                // null.
                value = item.getUnformattedText();
            }
        }

        return value;
    }

    /**
     * Scans every item in a straight line, and the first name equal to key ignoring case wins.
     */
    private Item getItem(Document doc, String key) throws NotesException {

        Enumeration<?> items = doc.getItems().elements();
        Item item = null;

        while (items.hasMoreElements()) {
            item = (Item) items.nextElement();
            if (item.getName().equalsIgnoreCase(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Lists every view of the parent database, not only the views that show this document.
     */
    private String getViewNames(Document doc) throws NotesException {

        Vector<?> views = doc.getParentDatabase().getViews();
        String separator = config.getSeparator();
        int sz = views.size();
        StringBuilder buf = new StringBuilder(sz * 16);

        for (int i = 0; i < sz; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(((View) views.get(i)).getName());
        }
        return buf.toString();
    }

    /**
     * Only entries with at least one role are named; the separator goes in once the buffer already
     * holds text.
     */
    private String getACLNames(List<ACLEntry> aclList) throws NotesException {

        String separator = config.getSeparator();
        int sz = aclList.size();
        StringBuilder buf = new StringBuilder(sz * 16);

        for (int i = 0; i < sz; i++) {
            if (aclList.get(i).getRoles().size() > 0) {
                if (buf.length() > 0) {
                    buf.append(separator);
                }
                buf.append(aclList.get(i).getName());
            }
        }
        return buf.toString();
    }

    /**
     * Each entry is written as name{roles}, even with no roles, and a HashSet removes duplicate
     * roles, so their order isn't fixed: entries A [r1, r1, r2] and B [] with ";" give
     * "A{r1;r2};B{}" or "A{r2;r1};B{}".
     */
    private String getACL(List<ACLEntry> aclList) throws NotesException {

        String separator = config.getSeparator();
        int sz = aclList.size();
        StringBuilder buf = new StringBuilder(sz * 16);

        for (int i = 0; i < sz; i++) {
            if (buf.length() > 0) {
                buf.append(separator);
            }
            buf.append(aclList.get(i).getName());

            Set<String> set = new HashSet<String>();
            Vector<String> roles = aclList.get(i).getRoles();
            for (String role : roles) {
                set.add(role);
            }

            buf.append("{" + StringUtils.join(set, separator) + "}");
        }

        return buf.toString();
    }

    /**
     * The entry is found by the exact name "-Default-"; if it is absent the result is null and the
     * field is omitted.
     */
    private String getDefaultAccessLevel(List<ACLEntry> aclList) throws NotesException {
        for (ACLEntry entry : aclList) {
            if ("-Default-".equals(entry.getName())) {
                return toStringLevel(entry.getLevel());
            }
        }
        return null;
    }

    /**
     * The first j slots of array hold the levels seen so far, so each level is written once, in
     * the order first met: levels [2, 6, 2, 0] with ";" give
     * "LNACLLEVEL_READER;LNACLLEVEL_MANAGER;LNACLLEVEL_NO_ACCESS".
     */
    private String getUniqueAccessLevel(List<ACLEntry> aclList) throws NotesException {

        String separator = config.getSeparator();
        int sz = aclList.size();
        int[] array = new int[sz];
        StringBuilder buf = new StringBuilder(sz * 16);
        int j = 0, level;

        for (int i = 0; i < sz; i++) {
            level = aclList.get(i).getLevel();
            if (indexOf(array, level, j) == -1) {
                array[j++] = level;
                if (buf.length() > 0) {
                    buf.append(separator);
                }
                buf.append(toStringLevel(level));
            }
        }
        return buf.toString();
    }

    /**
     * Returns the union of the roles across all entries, in no fixed order.
     */
    private String getRoles(List<ACLEntry> aclList) throws NotesException {

        Set<String> set = new HashSet<String>();

        for (ACLEntry entry : aclList) {
            Vector<String> roles = entry.getRoles();
            for (String role : roles) {
                set.add(role);
            }
        }
        return StringUtils.join(set, config.getSeparator());
    }

    /**
     * Searches only up to endIndex because the unused slots of a new int array are zero, and
     * checking them would wrongly report level 0 as already seen.
     */
    private static int indexOf(int[] array, int valueToFind, int endIndex) {
        for (int i = 0; i < endIndex; i++) {
            if (array[i] == valueToFind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps levels 0 through 6 to constant names; any other level becomes an empty string, which is
     * still appended.
     */
    private String toStringLevel(int level) {
        switch (level) {
            case 0:
                return "LNACLLEVEL_NO_ACCESS";
            case 1:
                return "LNACLLEVEL_DEPOSITOR";
            case 2:
                return "LNACLLEVEL_READER";
            case 3:
                return "LNACLLEVEL_AUTHOR";
            case 4:
                return "LNACLLEVEL_EDITOR";
            case 5:
                return "LNACLLEVEL_DESIGNER";
            case 6:
                return "LNACLLEVEL_MANAGER";
            default:
                return "";
        }
    }


    /**
     * Names rejected by FilterUtils.accept are skipped; each target is a random UUID that keeps
     * the source extension, so "report.pdf" becomes "<uuid>.pdf" and a name without an extension
     * gets the bare UUID.
     */
    public Vector<String> getAttachmentResource(Document doc, String dir) throws NotesException {
        Vector<String> resources = new Vector<String>();
        for (String sourceName : getAttachmentNames(doc)) {
            if (FilterUtils.accept(sourceName)) {
                String extension = FilenameUtils.getExtension(sourceName);
                String targetName = StringUtils.isNotBlank(extension) ? UUID.randomUUID().toString() + "." + extension : UUID.randomUUID().toString();
                String targetPath = dir + File.separator + targetName;
                // Extraction errors are only logged, and the path is added only when the file was
                // written.
                if (getAttachment(doc, sourceName, targetPath))
                    resources.add(targetPath);
            }
        }
        return resources;
    }

    /**
     * If no attachment of that name is found, an empty file is created at path and true is still
     * returned; the attachment handle is recycled in finally on both success and failure.
     */
    private boolean getAttachment(Document doc, String attachmentName, String path) {

        EmbeddedObject attachment = null;
        try {
            attachment = doc.getAttachment(attachmentName);
            if (attachment != null) {
                attachment.extractFile(path);
            } else {
                new File(path).createNewFile();
            }
            return true;
        } catch (IOException e) {
            log.error(e.getMessage());
        } catch (NotesException e) {
            log.error(e.getMessage());
        } finally {
            NotesUtils.recycleQuietly(attachment);
        }
        return false;
    }

    /**
     * Reads the same attachment items as getAttachmentPaths but keeps only the final name part of
     * each path, so duplicate names can appear.
     */
    public Vector<String> getAttachmentNames(Document doc) throws NotesException {

        Vector<String> names = new Vector<String>();
        Item item = null;

        Enumeration<?> itemsEnum = doc.getItems().elements();
        while (itemsEnum.hasMoreElements()) {
            item = (Item) itemsEnum.nextElement();
            if (item.getType() == Item.ATTACHMENT) {
                String path = getAttachmentPathValue(item);
                if (path != null) {
                    names.add(FilenameUtils.getName(path));
                }
            }
        }
        return names;
    }

    /**
     * Only items of type ATTACHMENT count, and their value string is taken as the path.
     */
    public Vector<String> getAttachmentPaths(Document doc) throws NotesException {

        Vector<String> paths = new Vector<String>();
        Item item = null;

        Enumeration<?> itemsEnum = doc.getItems().elements();
        while (itemsEnum.hasMoreElements()) {
            item = (Item) itemsEnum.nextElement();
            if (item.getType() == Item.ATTACHMENT) {
                String path = getAttachmentPathValue(item);
                if (path != null) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    /**
     * The value string is cut at its first NUL character before use.
     */
    private String getAttachmentPathValue(Item item) throws NotesException {
        return ValueFactory.trimNull(item.getValueString());
    }

    /**
     * Keeps the characters before the first NUL, so "a.txt" followed by a NUL and "xyz" gives
     * "a.txt"; a string with no NUL comes back whole, and null stays null.
     */
    private static String trimNull(String str) {
        String result = null;
        if (str != null) {
            char[] c = str.toCharArray();
            int index = 0;
            while (index < c.length) {
                if (c[index] == 0x00) {
                    break;
                }
                index++;
            }
            result = str.substring(0, index);
        }
        return result;
    }
}
