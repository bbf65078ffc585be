/*
 * Drives LightningComponentDescriber directly with in-memory streams and readers and a Mockito
 * mock of IContentDescription, checking the returned VALID or INDETERMINATE code and which FORMAT
 * value gets set. The elements to look for come either from the class-data string of
 * setInitializationData or from setElements. JUnit creates a new test instance per method, so each
 * test starts with a fresh describer and mock.
 */
package mega.core.contenttype;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;
import org.junit.Test;

public class LightningComponentDescriberTest {

    private final LightningComponentDescriber describer = new LightningComponentDescriber();

    /**
     * Unless stubbed, the mock returns null from getProperty, so FORMAT starts unset in every test
     * except the one that stubs it.
     */
    private final IContentDescription description = mock(IContentDescription.class);

    private int describe(String contents) throws IOException {
        return describer.describe(new ByteArrayInputStream(contents.getBytes()), description);
    }

    @Test
    public void elementGivenAsClassDataIsFoundAndRecordedAsFormat() throws Exception {
        describer.setInitializationData(mock(IConfigurationElement.class), "describer", "aura:component");
        assertEquals(IContentDescriber.VALID, describe("<aura:component>\n</aura:component>"));
        verify(description).setProperty(LightningComponentDescriber.FORMAT, "aura:component");
        // The same describer returns INDETERMINATE once the configured element is absent from the
        // content.
        assertEquals(IContentDescriber.INDETERMINATE, describe("<aura:application/>"));
    }

    @Test(expected = CoreException.class)
    public void initializationWithoutDataFails() throws Exception {
        // A null class-data string is expected to end in CoreException.
        describer.setInitializationData(mock(IConfigurationElement.class), "describer", null);
    }

    @Test
    public void onlyTheFirst512BytesAreRead() throws Exception {
        describer.setElements(Arrays.asList("aura:event"));
        // 512 spaces fill the readable window exactly, so the element starts at byte 512 and stays
        // unseen; the 13 bytes still available afterwards show that the describer read no further.
        ByteArrayInputStream contents = new ByteArrayInputStream((" ".repeat(512) + "<aura:event/>").getBytes());
        assertEquals(IContentDescriber.INDETERMINATE, describer.describe(contents, description));
        assertEquals("<aura:event/>".length(), contents.available());
    }

    @Test
    public void firstConfiguredElementThatOccursBecomesFormat() throws Exception {
        describer.setElements(Arrays.asList("aura:interface", "aura:component"));
        // Both elements occur in the text, but FORMAT takes aura:interface, the first in the
        // configured list, not the first in the text.
        assertEquals(IContentDescriber.VALID, describe("<aura:component><aura:interface/></aura:component>"));
        verify(description).setProperty(LightningComponentDescriber.FORMAT, "aura:interface");
    }

    @Test
    public void descriptionWithFormatAlreadySetIsValidWithoutReading() throws Exception {
        when(description.getProperty(LightningComponentDescriber.FORMAT)).thenReturn("aura:event");
        // Passing a null stream shows the describer returns before touching the contents when
        // FORMAT is already present.
        assertEquals(IContentDescriber.VALID, describer.describe((InputStream) null, description));
    }

    @Test
    public void readerFormTellsContentTheSameWay() throws Exception {
        describer.setElements(Arrays.asList("aura:application"));
        assertEquals(IContentDescriber.VALID, describer.describe(new StringReader("<aura:application/>"), description));
        verify(description).setProperty(LightningComponentDescriber.FORMAT, "aura:application");
        // A null description is accepted when the content does not match.
        assertEquals(IContentDescriber.INDETERMINATE, describer.describe(new StringReader("<div/>"), null));
    }

    @Test
    public void elementSplitAcrossShortReadsIsFound() throws Exception {
        describer.setElements(Arrays.asList("aura:event"));
        // SequenceInputStream serves one part per read, so the element name can arrive split
        // across two reads, "<aura:" then "event/>".
        InputStream chunked = new SequenceInputStream(new ByteArrayInputStream("<aura:".getBytes()),
                new ByteArrayInputStream("event/>".getBytes()));
        assertEquals(IContentDescriber.VALID, describer.describe(new InputStreamReader(chunked), description));
    }
}
