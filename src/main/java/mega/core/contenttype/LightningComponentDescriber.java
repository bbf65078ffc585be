package mega.core.contenttype;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.ITextContentDescriber;

/**
 * Content describer that recognizes a file when its first characters contain one of the configured elements.
 */
public class LightningComponentDescriber implements ITextContentDescriber, IExecutableExtension {

    /**
     * Project name
     */
    private static final String MEGA_CORE = "mega.core"; //$NON-NLS-1$

    /**
     * Supported Qualified Name regarding mega.core
     */
    public static final QualifiedName FORMAT = new QualifiedName(MEGA_CORE, "format");

    /**
     * Supported options: charset and FORMAT
     */
    public static final QualifiedName[] SUPPORTED_OPTIONS = { IContentDescription.CHARSET, LightningComponentDescriber.FORMAT };

    /**
     * Name of the describer parameter that holds an element to look for in the file.
     */
    private static final String ELEMENT_TO_FIND = "element";

    /**
     * Max bytes to read.
     */
    private static final int MAX_BYTES_TO_READ = 512;

    /**
     * List of elements for which the content describer will try to match.
     */
    private List<String> elements = Lists.newArrayList();

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
     */
    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
        if (data instanceof String) { // Looking for only one element
            elements.add(String.class.cast(data));
        } else if (data instanceof Hashtable) { // Several elements to find
            // Several parameters are read from the first "describer" child; only those named
            // "element" add their "value" to the list.
            IConfigurationElement describerElement = config.getChildren("describer")[0]; //$NON-NLS-1$
            IConfigurationElement[] params = describerElement.getChildren("parameter"); //$NON-NLS-1$
            for (int i = 0; i < params.length; i++) {// Iterate over xml parameters
                if (ELEMENT_TO_FIND.equals(params[i].getAttribute("name"))) {// only if parameter is of type element
                    elements.add(params[i].getAttribute("value"));
                }
            }
        }
        // Launches exception if data is null or elements are not filled
        if (elements.isEmpty()) {
            // Initialization fails unless at least one element was collected, so a configured
            // describer never searches an empty list.
            throw new CoreException(new Status(IStatus.ERROR, MEGA_CORE, IStatus.OK, "Invalid initialization data", null));
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.content.IContentDescriber#describe(java.io.InputStream, org.eclipse.core.runtime.content.IContentDescription)
     */
    @Override
    public int describe(InputStream contents, IContentDescription description) throws IOException {
        // Once FORMAT has been set, the stream is not read again and VALID is returned whatever
        // element was stored.
        if (isSupported(description)) {// If choice already made, don't go through
            return VALID;
        }
        // The limit stops this describer from consuming more than 512 bytes of the stream; with no
        // charset given, the reader decodes with the platform default.
        return describeInternal(new InputStreamReader(ByteStreams.limit(contents, MAX_BYTES_TO_READ)), description);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.content.IContentDescriber#describe(java.io.Reader, org.eclipse.core.runtime.content.IContentDescription)
     */
    @Override
    public int describe(Reader contents, IContentDescription description) throws IOException {
        if (isSupported(description)) {// If choice already made, don't go through
            return VALID;
        }
        return describeInternal(contents, description);
    }

    /**
     * Effectively read the content.
     * 
     * @param reader
     *            reader to read
     * @param description
     *            content description to set if a corresponding element is found
     * @return {@code VALID} if an element is found and {@code INDETERMINATE} otherwise
     * @throws IOException
     *             if an IO exception occurred while reading
     */
    private int describeInternal(Reader reader, IContentDescription description) throws IOException {
        char[] charBuffer = new char[MAX_BYTES_TO_READ];
        int read = 0;
        int count;
        while (read < MAX_BYTES_TO_READ && (count = reader.read(charBuffer, read, MAX_BYTES_TO_READ - read)) != -1) {
            read += count;
        }
        String content = new String(charBuffer);
        for (String element : elements) {
            // The first element in list order that occurs wins and becomes FORMAT, so
            // configuration order decides between overlapping elements.
            if (content.contains(element)) {// if contains any element, select it
                if (description != null) {
                    description.setProperty(LightningComponentDescriber.FORMAT, element);
                }
                return VALID;
            }
        }
        // INDETERMINATE rather than INVALID, so a miss does not rule out this content type.
        return INDETERMINATE; // Not interested
    }

    /**
     * Information if the FORMAT option is supported.
     * 
     * @param description
     *            the IContentDescription to check
     * @return whether the FORMAT option is supported or not
     */
    private boolean isSupported(IContentDescription description) {
        // A null description yields false, so the content is always read.
        if (description != null) {
            if (description.getProperty(LightningComponentDescriber.FORMAT) != null) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.content.IContentDescriber#getSupportedOptions()
     */
    @Override
    public QualifiedName[] getSupportedOptions() {
        // The shared static array itself is returned.
        return SUPPORTED_OPTIONS;
    }

    /**
     * Visible for testing
     * 
     * @return the list of supported elements.
     */
    @VisibleForTesting
    public List<String> getElements() {
        // The live list is returned, so changes by the caller affect matching.
        return elements;
    }

    /**
     * Visible for testing
     * 
     * @param elements
     *            set the list of element
     */
    @VisibleForTesting
    public void setElements(List<String> elements) {
        // The given list replaces the current one without a copy.
        this.elements = elements;
    }
}
