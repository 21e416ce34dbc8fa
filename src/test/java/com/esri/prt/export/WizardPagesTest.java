/*
 * Drives the export wizard end to end. Each test writes a scene into the temporary directory, then
 * wizard() posts a driver that waits for the WizardDialog and works its pages from inside the
 * dialog's own event loop, while ExportExample.run blocks until Finish closes the dialog. The
 * driver finds widgets by walking the control tree from a label's text, fires synthetic SWT events
 * and drains the event queue after each one, so listeners have run before the next assertion.
 * Afterwards the test checks the returned Result or the written files. The display field is per
 * test: opened before each test and disposed after it.
 */
package com.esri.prt.export;

import static org.eclipse.jface.dialogs.IDialogConstants.BACK_ID;
import static org.eclipse.jface.dialogs.IDialogConstants.FINISH_ID;
import static org.eclipse.jface.dialogs.IDialogConstants.NEXT_ID;
import static org.eclipse.jface.dialogs.IDialogConstants.OK_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.procedural.ceui.wizards.ExportWizard;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ExportExample;

/** The export wizard's pages in a real JFace WizardDialog (`--wizard`), worked as a user does; skipped without a display. */
class WizardPagesTest {

	/**
	 * Encoder id passed as the export codec, so the output lands in models/<scene>.gdb with one
	 * XML file per enabled layer.
	 */
	private static final String GDB = "com.esri.prt.codecs.ShapeBufferEncoder";

	/**
	 * JUnit gives each test a fresh directory; scenes are written into it and the exports appear
	 * under its models folder.
	 */
	@TempDir
	Path dir;

	/**
	 * Stays null when creating the Display fails; both the assumption and closeDisplay rely on
	 * that.
	 */
	private Display display;

	@BeforeEach
	void openDisplay() {
		// Catches Throwable so that an Error from loading the native toolkit leaves display null,
		// just as an exception does.
		try {
			display = new Display();
		} catch (Throwable noDisplay) {
			// no X server (run under xvfb-run) or no GTK
		}
		// Placed after the catch, so a failed Display turns into an aborted test rather than an
		// error.
		Assumptions.assumeTrue(display != null, "no display");
	}

	@AfterEach
	void closeDisplay() {
		// JUnit still runs this after an aborted assumption, when display is null.
		if (display != null)
			display.dispose();
	}

	@Test
	void layerRowsFollowTheTerrainModeOnNextAndTheirValidationGatesFinish() throws Throwable {
		File scene = TestScenes.scene(dir, "town", "cs EPSG 32632 1.0", "layer Buildings", "shape Lot1 0,0 10,0 10,10 0,10 height=5", "terrain Ground");
		ExportExample.Result r = wizard(dialog -> {
			// With TERRAIN_ALL chosen, the terrain Ground is added as a second row next to the
			// Buildings layer on the next page.
			select(after(dialog.getCurrentPage().getControl(), "Terrain Layers", Combo.class), "TERRAIN_ALL");
			press(dialog.getShell(), NEXT_ID);
			Table table = after(dialog.getCurrentPage().getControl(), null, Table.class);
			assertEquals(List.of("Export Layer", "Layer Name", "Write Strategy", "Geometry Type (for Shapes)", "Feature Granularity"), Arrays.stream(table.getColumns()).map(TableColumn::getText).toList());
			assertEquals(List.of("Buildings", "Ground"), column(table, 1));
			// Column 0 is the check cell, so clicking it unticks the row; after both clicks, no
			// layer is enabled.
			click(table, 0, 0);
			click(table, 1, 0);
			// With no row enabled, Finish is disabled and the page shows the "at least one layer"
			// error.
			assertFalse(button(dialog.getShell(), FINISH_ID).isEnabled());
			assertEquals(I18N.NEED_AT_LEAST_ONE_ENABLED_LAYER_FEATURE_CLASS.value(), dialog.getCurrentPage().getErrorMessage());
			// Only row 0 is ticked again, so Ground stays off and nothing named Ground may be
			// written (asserted below).
			click(table, 0, 0);
			// The layer name cell sets the feature class name, which is why the file below is
			// Houses.xml rather than Buildings.xml.
			type(table, 0, 1, "Houses");
			assertTrue(button(dialog.getShell(), FINISH_ID).isEnabled());
			press(dialog.getShell(), FINISH_ID);
		}, scene.getPath(), GDB);
		assertNull(r.error);
		assertTrue(r.files.contains(new File(dir.toFile(), "models/town.gdb/Houses.xml")), r.files.toString());
		assertFalse(r.files.toString().contains("Ground"), r.files.toString());
	}

	@Test
	void globalOffsetControlCentresTheOffsetButTypingDoesNot() throws Throwable {
		// Each corner is at height 2, so the lot spans 0..10 on both plan axes with a constant
		// height.
		File scene = TestScenes.scene(dir, "town", "cs EPSG 32632 1.0", "layer Buildings", "shape Lot1 0,0,2 10,0,2 10,10,2 0,10,2");
		ExportExample.Result r = wizard(dialog -> {
			Control page = dialog.getCurrentPage().getControl();
			Text text = after(page, "Global Offset", Text.class);
			text.setText("");
			// Inserts one character at a time and pumps after each, so the field's listeners see
			// every partial value such as "7," as they would during typing.
			for (char c : "7, 8, 9".toCharArray()) {
				text.insert(String.valueOf(c));
				pump();
			}
			// Typing leaves the text exactly as entered, and the parsed value is already stored in
			// the wizard context's globalOffset field.
			assertEquals("7, 8, 9", text.getText());
			assertEquals("[7.0, 8.0, 9.0]", Arrays.toString((double[]) ((ExportWizard) dialog.getCurrentPage().getWizard()).getContext().getFieldInfo("globalOffset").getAdapter().get()));
			// The button next to the field replaces the typed offset with one derived from the
			// scene; its magnitudes 5, 2 and 5 match the lot's centre at (5, 5) and its height of
			// 2.
			after(page, "Global Offset", Button.class).notifyListeners(SWT.Selection, new Event());
			pump();
			assertEquals("-5.0, -2.0, 5.0", text.getText());
			press(dialog.getShell(), FINISH_ID);
		}, scene.getPath(), "com.esri.prt.codecs.OBJEncoder");
		// The OBJ file records the chosen option in its header, which shows that the button's
		// value, not the typed one, was used.
		assertTrue(TestScenes.read(new File(dir.toFile(), "models/town.obj")).contains("# option globalOffset = [-5.0, -2.0, 5.0]"));
	}

	@Test
	void namedPresetKeepsLayerOptionsAndDefaultsResetEveryLayer() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		ExportExample.Result r = wizard(dialog -> {
			press(dialog.getShell(), NEXT_ID);
			Control page = dialog.getCurrentPage().getControl();
			Table table = after(page, null, Table.class);
			// Only the Layer Name column (index 1) is changed in each row.
			type(table, 0, 1, "Houses");
			type(table, 1, 1, "Green");
			savePreset(page, "Mine");
			// The presets store the layer rows in the context's user data under this key, one
			// entry per layer.
			Map<?, ?> layers = (Map<?, ?>) ((ExportWizard) dialog.getCurrentPage().getWizard()).getContext().getUserData().get(PRTModelExportContext.LAYER_OPTIONS_USER_DATA_KEY);
			// Arrays.asList is used because List.of rejects nulls: each row has five cells, one
			// per table column, and only the edited name is non-null.
			assertEquals(List.of(Arrays.asList(null, "Houses", null, null, null), Arrays.asList(null, "Green", null, null, null)), new ArrayList<>(layers.values()));
			type(table, 0, 1, "Depots");
			type(table, 1, 1, "Parks");
			savePreset(page, "Other");
			Combo presets = after(page, "Preset:", Combo.class);
			select(presets, I18N.CITYENGINE_DEFAULTS.value());
			// The defaults entry resets every row to its layer name, so the second layer of this
			// scene is itself called Parks.
			assertEquals(List.of("Buildings", "Parks"), column(table, 1));
			select(presets, "Mine");
			assertEquals(List.of("Houses", "Green"), column(table, 1));
			// a preset gives exactly its rows: the one it left at its default goes back to it
			select(presets, "Other");
			assertEquals(List.of("Depots", "Parks"), column(table, 1));
			select(presets, "Mine");
			// the settings page lists the presets saved on the layer page
			press(dialog.getShell(), BACK_ID);
			assertTrue(Arrays.asList(after(dialog.getCurrentPage().getControl(), "Preset:", Combo.class).getItems()).containsAll(List.of("Mine", "Other")));
			press(dialog.getShell(), FINISH_ID);
		}, scene.getPath(), GDB);
		// Finish runs with "Mine" selected, so the second layer is written as Green.
		assertTrue(r.files.contains(new File(dir.toFile(), "models/town.gdb/Green.xml")), r.files.toString());
		// the presets keep their layer rows in the scene for a later run
		r = ExportExample.run(scene.getPath(), GDB, "--preset", "Other");
		assertTrue(r.files.contains(new File(dir.toFile(), "models/town.gdb/Depots.xml")), r.files.toString());
	}

	/** Runs the example with --wizard; the driver works the dialog from its event loop once it is open. */
	private ExportExample.Result wizard(Consumer<WizardDialog> driver, String... args) throws Throwable {
		// Posted before run() because run() blocks this thread in the dialog's event loop until
		// Finish; that loop is what executes this runnable.
		display.asyncExec(new Runnable() {
			public void run() {
				// JFace stores each window in its shell's data, which is how the wizard's shell is
				// recognised.
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof WizardDialog) {
						// Lets the newly opened page finish its layout and start-up events before
						// the driver reads widgets.
						pump();
						driver.accept((WizardDialog) shell.getData());
						return;
					}
				// The dialog is not open yet, so the runnable posts itself again and retries on a
				// later pass of the event loop.
				display.asyncExec(this);
			}
		});
		List<String> all = new ArrayList<>(Arrays.asList(args));
		// The --wizard flag goes after the caller's arguments (scene path and codec), so
		// ExportExample opens the dialog instead of exporting directly.
		all.add("--wizard");
		return ExportExample.run(all.toArray(new String[0]));
	}

	/** Saves a named preset with the page's "Save Preset..." button and its input dialog. */
	private void savePreset(Control page, String name) {
		// Posted first because the button opens a modal InputDialog whose nested event loop holds
		// up notifyListeners; that loop runs this runnable, which fills in the name and presses OK
		// to return. get() throws if no input dialog is open.
		display.asyncExec(() -> {
			Shell input = Arrays.stream(display.getShells()).filter(s -> s.getData() instanceof InputDialog).findFirst().get();
			after(input, null, Text.class).setText(name);
			press(input, OK_ID);
		});
		// Takes the first button after the "Preset:" label.
		after(page, "Preset:", Button.class).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * readAndDispatch returns false once the queue is empty; draining in repeated rounds also
	 * handles events that handlers queued during an earlier round.
	 */
	private void pump() {
		for (int i = 0; i < 5; i++)
			while (display.readAndDispatch())
				;
	}

	/**
	 * Preorder walk, parent before children, so the list follows the widget tree's order; after()
	 * relies on this to mean "after the label".
	 */
	private static List<Control> all(Control control, List<Control> into) {
		into.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				all(child, into);
		return into;
	}

	/** The first control of the type after the label with the text (from the top if null). */
	private static <T> T after(Control root, String label, Class<T> type) {
		// The root itself is in the list, so type() can search below the table for its cell
		// editor.
		List<Control> all = all(root, new ArrayList<>());
		int i = 0;
		// With a null label the search starts at index 0; if the label or the type is not found,
		// get() throws IndexOutOfBoundsException and the test fails.
		while (label != null && !(all.get(i) instanceof Label && label.equals(((Label) all.get(i)).getText())))
			i++;
		while (!type.isInstance(all.get(i)))
			i++;
		return type.cast(all.get(i));
	}

	private static Button button(Shell shell, int id) {
		// JFace dialogs store each button's id as Integer data, so the button is found by id
		// rather than by label; throws if no button has that id.
		return (Button) all(shell, new ArrayList<>()).stream().filter(c -> Integer.valueOf(id).equals(c.getData())).findFirst().get();
	}

	private void press(Shell shell, int id) {
		button(shell, id).notifyListeners(SWT.Selection, new Event());
		pump();
	}

	private void select(Combo combo, String item) {
		// indexOf gives -1 for an unknown item, and select(-1) leaves the old selection in place.
		combo.select(combo.indexOf(item));
		// Combo.select sends no event, so the listeners are notified by hand as a user's choice
		// would do.
		combo.notifyListeners(SWT.Selection, new Event());
		pump();
	}

	private static List<String> column(Table table, int col) {
		// Reads one column's text from every row, top to bottom.
		return Arrays.stream(table.getItems()).map(item -> item.getText(col)).toList();
	}

	/** A left click into the cell of the selected row: a check cell toggles, other cells open their editor. */
	private void click(Table table, int row, int col) {
		// The row is selected first, as a real click would select it, before the press inside the
		// cell.
		table.setSelection(row);
		Rectangle cell = table.getItem(row).getBounds(col);
		Event e = new Event();
		// The press lands in the centre of the cell, so listeners that map x/y back to a cell
		// resolve the intended column.
		e.x = cell.x + cell.width / 2;
		e.y = cell.y + cell.height / 2;
		e.button = 1;
		e.count = 1;
		table.notifyListeners(SWT.MouseDown, e);
		pump();
	}

	private void type(Table table, int row, int col, String value) {
		click(table, row, col);
		// The open cell editor is a Text placed under the table, so it is the first Text found
		// there.
		Text editor = after(table, null, Text.class);
		editor.setText(value);
		// DefaultSelection is the Enter key, which commits the edited value to the row.
		editor.notifyListeners(SWT.DefaultSelection, new Event());
		pump();
	}
}
