/*
 * Exports FBX through a scratch directory that lives for one generate run. generateInit creates
 * the directory and passes it, along with the output path, as the "tempPath" and "outputPath"
 * options of the last entry in the options list; done deletes it afterwards. done therefore
 * depends on generateInit having run first, because tempDir is null until then. Both keys are
 * hidden in the UI and flagged as directories. If no temporary directory can be created, the
 * output directory is used instead and left in place.
 */
package com.esri.prt.export.fbx;

import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.export.Activator;
import com.esri.prt.export.FileBasedEncoderExtension;
import com.esri.prt.export.ICommonEncoderKeys;
import com.esri.prt.export.PRTModelExportContext;
import com.procedural.ceexport.AbstractExportContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.corebounce.caf.Flags;
import org.corebounce.io.IOUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.jface.operation.IRunnableContext;

public class
FBXEncoderExtension extends FileBasedEncoderExtension implements ICommonEncoderKeys 
{
	private final static Log LOG = Activator.getDefault().log;
	/**
	 * Set by generateInit and removed from disk by done; a second generateInit before done would
	 * replace the reference before the first directory is deleted.
	 */
	private Directory tempDir;

	@Override
	public void generateInit(GenerateJob job, EncoderOptionsList optionsList) throws Exception {
        super.generateInit(job, optionsList);
        EncoderOptions options = optionsList.getLast();
        tempDir = Directory.getTempDirectory(generalSettings.outputPath);
        // Only the last entry of the options list receives the two paths.
        options.put("outputPath", generalSettings.outputPath);
        options.put("tempPath", tempDir.getPath());
    }

	@Override
	public void done(IRunnableContext runnableContext) {
        super.done(runnableContext);
        tempDir.delete();
    }

	@Override
	public void updateFlags(String key, ISimpleAnnotated ann, Flags flags) {
        super.updateFlags(key, ann, flags);
        if (key.equals("outputPath")) {
            flags.set(Flags.Flag.HIDDEN);
            flags.set(Flags.Flag.FS_DIRECTORY);
		} else if (key.equals("tempPath")) {
			flags.set(Flags.Flag.HIDDEN);
			flags.set(Flags.Flag.FS_DIRECTORY);
		}
    }

	@Override
	public AbstractExportContext[] getPresets(AbstractExportContext template) 
	{
		// One preset turns on shape groups with instanced meshes, the other only separates normal
		// indexing; each uses its own options object.
		PRTModelExportContext ext = createPreset((PRTModelExportContext) template, "Instances and Shape Groups");
        EncoderOptions o = new EncoderOptions(CEClient.getEncoderInfo(template.getExportID()));
        o.put("createShapeGroups", Boolean.TRUE);
        o.put("meshGranularity", "INSTANCED");
        ext.updateForValidate(o);

        PRTModelExportContext def = createPreset((PRTModelExportContext) template, "Deep Exploration Compatibility");
        o = new EncoderOptions(CEClient.getEncoderInfo(template.getExportID()));
        o.put("normalsIndexing", "SEPARATED");
        def.updateForValidate(o);

        return new AbstractExportContext[]{
                ext, def
        };
    }

    //region Directory

    private abstract static class Directory {
        protected Path path;

        /**
         * When creating the temp folder fails, falls back to the given output directory, whose
         * delete only logs a warning, so nothing in the output is removed.
         */
        public static Directory getTempDirectory(String outputDir) {
            try {
                return new TempDirectory();
            } catch (IOException e) {
                LOG.severe("Failed to get temporary directory. Using output directory instead.", e);
                return new OutputDirectory(outputDir);
            }
        }

        public Directory(Path path) {
            this.path = path;
        }

        public String getPath() {
            return path.toString();
        }

        public abstract void delete();
    }

    private static class TempDirectory extends Directory {
        private static final String TMP_PREFIX = "ce_fbx_export_";

        private TempDirectory() throws IOException {
            super(getTempPath());
        }

        private static Path getTempPath() throws IOException {
            java.nio.file.Path tmpDir = IOUtilities.getTempDir().toPath();
            // Creates a new directory with a generated, unique name beginning with ce_fbx_export_
            // under the application temp dir, so separate runs do not share one.
            return Files.createTempDirectory(tmpDir, TMP_PREFIX);
        }

        @Override
        public void delete() {
            // try-with-resources closes the directory stream that Files.walk keeps open.
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse ordering puts "/t/a/b.fbx" before "/t/a" and "/t", so files go before
                // their directories, which must be empty to be deleted; a failed File.delete only
                // returns false and is not reported.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                LOG.severe("Failed to delete temporary directory: " + path.toString(), e);
            }
        }
    }

    private static class OutputDirectory extends Directory {
        private OutputDirectory(String outputDir) {
            super(Paths.get(outputDir));
        }

        @Override
        public void delete() {
            // Deletes nothing, since this path is the export's output directory.
            LOG.warning("Used output directory as temporary directory. It might now contain obsolete files.");
        }
    }

    //endregion
}
