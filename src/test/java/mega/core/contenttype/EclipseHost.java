/*
 * Boots an OSGi framework found through ServiceLoader, installs each class-path entry that is a
 * bundle, starts the non-fragments, and then reaches the content-type manager entirely by
 * reflection through the bundles' own class loaders. Reflection is needed because classes loaded
 * inside the framework are separate from the test class path's copies, which is also why FORMAT is
 * read from the bundle's own LightningComponentDescriber. The framework is stopped in a finally
 * block, so its threads end even when a lookup fails.
 */
package mega.core.contenttype;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the Eclipse runtime (Equinox) with the class path's bundles, this plug-in among them, and prints for each
 * file given its name, the content type found by the content-type manager and the {@code FORMAT} property.
 */
public class EclipseHost {

    public static void main(String[] files) throws Exception {
        // A fresh temporary directory keeps each run's framework cache separate from earlier runs.
        String storage = Files.createTempDirectory("equinox").toString();
        // Takes the first FrameworkFactory the service loader finds; with none on the class path,
        // next() throws NoSuchElementException.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, storage, "osgi.instance.area", storage)); // the log goes there too
        framework.start();
        try {
            List<Bundle> bundles = new ArrayList<Bundle>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                // That jar already runs as the system bundle, so installing it again is skipped.
                if (!entry.contains("org.eclipse.osgi")) {// the framework itself
                    try {
                        // The reference: prefix has Equinox use the jar or directory in place
                        // rather than copying it into storage; entries that are not bundles throw
                        // BundleException and are dropped.
                        bundles.add(framework.getBundleContext().installBundle("reference:" + new File(entry).toURI()));
                    } catch (BundleException e) {// not a bundle
                    }
                }
            }
            Bundle contentType = null;
            Bundle megaCore = null;
            for (Bundle bundle : bundles) {
                // Fragments cannot be started, so only bundles without a Fragment-Host header are
                // started, in class-path order.
                if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                    bundle.start();
                }
                // If either bundle is absent, its variable stays null and the loadClass calls
                // below throw NullPointerException.
                if ("org.eclipse.core.contenttype".equals(bundle.getSymbolicName())) {
                    contentType = bundle;
                } else if ("mega.core".equals(bundle.getSymbolicName())) {
                    megaCore = bundle;
                }
            }
            // getInstance is static, hence the null receiver.
            Object manager = contentType.loadClass("org.eclipse.core.internal.content.ContentTypeManager")
                    .getMethod("getInstance").invoke(null);
            Class<?> descriptionClass = contentType.loadClass("org.eclipse.core.runtime.content.IContentDescription");
            Class<?> qualifiedName = contentType.loadClass("org.eclipse.core.runtime.QualifiedName");
            // IContentDescription.ALL asks the manager to fill in every description property,
            // FORMAT included.
            Object all = descriptionClass.getField("ALL").get(null);
            Object format = megaCore.loadClass(LightningComponentDescriber.class.getName()).getField("FORMAT").get(null);
            for (String file : files) {
                Object description;
                // The stream is closed right after the lookup, before the result is examined.
                try (InputStream contents = new FileInputStream(file)) {
                    description = manager.getClass()
                            .getMethod("getDescriptionFor", InputStream.class, String.class, qualifiedName.arrayType())
                            .invoke(manager, contents, new File(file).getName(), all);
                }
                Object type = null;
                Object found = null;
                // When nothing matched, both type and found stay null and print as null.
                if (description != null) {// some content type matched
                    type = descriptionClass.getMethod("getContentType").invoke(description);
                    // getId is looked up on the runtime class of the returned content type object.
                    type = type.getClass().getMethod("getId").invoke(type);
                    // found is null when the describer set no FORMAT, as for c.cmp in the test.
                    found = descriptionClass.getMethod("getProperty", qualifiedName).invoke(description, format);
                }
                System.out.println(file + " " + type + " " + found);
            }
        } finally {
            framework.stop();
            // A timeout of 0 waits with no limit until the framework has fully shut down.
            framework.waitForStop(0);
        }
    }
}
