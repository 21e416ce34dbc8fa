/*
 * Exports to Alembic with a single file-name field in place of the inherited output path.
 * validateExtensionOptions splits that file into its parent directory, stored as outputPath, and a
 * "baseName" option, which updateFlags hides from the UI and from scripting. checkOptions runs the
 * inherited checks, then GeneralSettings.validate, and shows the first error on the wizard page.
 * For each generated shape, visitDerivable adds its object attributes and its object ID under
 * "/enc/objectID".
 */
package com.esri.prt.export.abc;

import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.export.ExportUtilities;
import com.esri.prt.export.FileBasedEncoderExtension;
import com.esri.prt.export.I18N;
import com.esri.prt.export.ICommonEncoderKeys;
import com.esri.zrh.util.filesystem.Paths;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.cga.CGAUtilities;

import java.io.File;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.MutableFieldInfo;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.MIME;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;

public class
AlembicEncoderExtension extends FileBasedEncoderExtension implements ICommonEncoderKeys
{
	// allowed file extensions
	public static final String			EXT	= ".abc";

	public static final String			EEO_S_FILENAME		= "Filename";
	public static final String			EEO_DESC_FILENAME	= "Alembic file name to export to.";

	public
	AlembicEncoderExtension()
	{
		// Replaces the inherited settings with the subclass below so that its filename field and
		// its validate are used; the casts to GeneralSettings elsewhere in this class rely on this
		// assignment.
		generalSettings = new GeneralSettings();
	}

	@Override
	public void
			updateFlags(final String key, final ISimpleAnnotated annotated, final Flags flags)
	{
		super.updateFlags(key, annotated, flags);
		if (key.equals("baseName"))
		{
			flags.set(Flags.Flag.HIDDEN);
			flags.set(Flags.Flag.NO_SCRIPTING);
		}
	}
	
	@Override
	public void
			validateExtensionOptions(final IWizardPage page, final EncoderOptions options)
	{
		super.validateExtensionOptions(page, options);
		// Example: filename "/data/out/city.abc" gives outputPath "/data/out" through
		// File.getParent, and baseName is what TextUtilities derives from "city.abc" without the
		// extension; a name with no directory part gives a null outputPath.
		final File f = new File(((GeneralSettings)generalSettings).filename);
		generalSettings.outputPath = f.getParent();
		options.put("baseName", TextUtilities.getFileNameWithoutExtension(f));
	}

	@Override
	public void
			visitDerivable(GenerateJob job, MegaMap mega, IDerivable shape)
	{
		super.visitDerivable(job, mega, shape);
		addObjectAttributes(mega, shape);
		mega.add("/enc/objectID", CGAUtilities.getOIDString(shape));
	}

	@Override
	public void
			addOptions(AbstractExportContext ctx)
	{
		super.addOptions(ctx);
		generalSettings.addOptions(ctx);
	}

	@Override
	public boolean
			checkOptions(IWizardPage page, EncoderOptions options)
	{
		if (super.checkOptions(page, options) == false)
			return false;
		WizardPage wp=null;
		if (page instanceof WizardPage)
			wp = (WizardPage)page;

		String err;
		// An error blocks the wizard only when it can be shown; for a page that is not a
		// WizardPage this returns true even if validate reports an error.
		if ((err = generalSettings.validate()) != null && wp != null)
		{
			wp.setErrorMessage(err);
			return false;
		}
		return true;
	}
	
	/**
	 * Section: GeneralSettings
	 */
	public static class
			GeneralSettings extends FileBasedEncoderExtension.GeneralSettings
	{
		@AdaptableField(name=EEO_S_FILENAME, prefix="010100000", tooltip=EEO_DESC_FILENAME, flags={Flags.Flag.FS_FILE_SAVE})
		public String filename = "";

		public
		GeneralSettings()
		{
			MutableFieldInfo mfi = getFieldInfo(EEO_S_FILENAME);
			mfi.set(Flags.Flag.FS_FILE_SAVE, MIME.getExtensionsForWithoutDot("application/abc"));

			mfi = getFieldInfo("Output Path");
			mfi.getAdapter().setVisible(false);	// never visible, because we use .filename instead
			mfi.set(Flags.Flag.NO_SCRIPTING);

			File modelFolder = new File(ExportUtilities.getCurrentModelFolder(IOUtilities.getTempDir().getAbsolutePath()));
			// The default is the current model folder joined with the scene base name plus ".abc",
			// e.g. a scene base "city" gives ".../city.abc"; the temp directory path and "export"
			// are passed to the utilities as arguments.
			filename = new File(modelFolder, ExportUtilities.getCurrentSceneBaseName("export")).getAbsolutePath()+EXT;
		}

		@Override
		public String
				validate()
		{
			String err;
			if ((err = super.validate()) != null)
				return err;
			// Checks run in order, so the first failure wins: inherited checks, then the
			// extension, then path syntax, then the parent directory.
			if (!filename.endsWith(EXT))
				return I18N.FILENAME_MUST_END_WITH_EXT.value(EXT);
			if (!Paths.isValidPath(filename))
				return I18N.FILENAME_IS_NOT_VALID.value();
			File parent = new File(filename).getParentFile();
			// getParentFile is null for a bare name such as "out.abc", so such a name is rejected
			// here too.
			if (parent == null || parent.isDirectory() == false || parent.exists() == false)
				return I18N.PARENT_DIRECTORY_DOES_NOT_EXIST.value();
			return null;
		}
	}
}
