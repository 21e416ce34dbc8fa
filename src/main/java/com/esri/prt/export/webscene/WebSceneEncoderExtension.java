/*
 * Configures a file-based scene exporter whose output carries scene-level JSON. initialize adds
 * the scene's coordinate system code, and visitDerivable adds per-object encoder attributes.
 * generateInit computes one origin per derivable from its layer's bounding box and stores them in
 * layerCenters, which getLayerCoord later serves back to encoder callbacks, so generateInit must
 * run first. generateInit also reads the panorama layer's per-layer texture options and runs
 * SceneDataCollector on the SWT thread. The collector calls createSceneDataJSON to build camera,
 * light and panorama snippets, which are injected into the encoder options together with the name
 * of the initial camera.
 */
package com.esri.prt.export.webscene;

import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.AbstractCallbacks;
import com.esri.prt.clients.ce.CEUtilities;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.LayerEncoderOption;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.export.AbstractExportSettingsGroup;
import com.esri.prt.export.Activator;
import com.esri.prt.export.FileBasedEncoderExtension;
import com.esri.prt.export.ILayerContext;
import com.esri.prt.export.ILayerContextFactory;
import com.esri.prt.export.PRTModelExportContext;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ITerrainExportSupport;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.environment.CEPanoramaLayer;
import com.procedural.cga.CETransientLayerSource;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.LonLatList;
import com.procedural.coords.ProjectionException;
import com.procedural.coords.ToFromWorldLonLatList;
import com.procedural.lang.cga.CEProjectFolders;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.img.ImageScaler;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.util.JSONUtils;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.Frame;
import org.corebounce.video.StillFrameStreamSink;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.RGB;

public class WebSceneEncoderExtension extends FileBasedEncoderExtension implements IWebSceneEncoderKeys
{
	/**
	 * Shared logger; the catch blocks below use it to report failures without a dialog, so a
	 * failed snippet is logged and the export continues.
	 */
	private final static Log LOG = Activator.getDefault().log;

	// well-known object IDs
	private final static String PANORAMA_GEO_NAME = "panoGeo";
	private final static String PANORAMA_MAT_NAME = "panoMat";
	/**
	 * Each prefix is joined with the panorama object ID, giving texture names such as
	 * envTex_panorama; the panorama material's map field points at the same key.
	 */
	private final static String PANORAMA_ENVTEX_PREFIX = "envTex_";
	private final static String PANORAMA_REFLTEX_PREFIX = "reflTex_";

	/**
	 * Scene-wide texture preset, exposed as export options through addOptions and copied into
	 * encoder options in generateInit.
	 */
	public TextureSettings texSettings = new TextureSettings();
	/**
	 * Flat array of world-coordinate origins, three doubles (x, y, z) per derivable, in the order
	 * of generateJob.getDerivables(). It is null until generateInit runs.
	 */
	private double[] layerCenters;

	/**
	 * Uses the web-scene general settings subclass so its interaction and metadata fields take
	 * part in the options, and exports all terrain by default.
	 */
	public WebSceneEncoderExtension()
	{
		WSGeneralSettings s = new WSGeneralSettings();
		s.terrainMode = ITerrainExportSupport.ETerrainMode.TERRAIN_ALL;
		generalSettings = s;
	}

	@Override
	public EncoderOptions initialize(final CEModel model, final EncoderOptions optionsMap)
	{
		final EncoderOptions map = super.initialize(model, optionsMap);

		// get scene's wkid if projected
		Integer wkid = Integer.valueOf(0);
		try
		{
			// The code is parsed as an integer; a non-numeric code throws NumberFormatException
			// and leaves the wkid at 0.
			wkid = Integer.valueOf(getCoordSys(model).getCode());
		}
		catch (final NumberFormatException ignore)
		{
		}

		// The wkid is always put into the map, even when it is 0; updateFlags makes this key
		// read-only in the UI.
		map.put("wkid", wkid);

		return map;
	}

	@Override
	protected boolean allowLayerExport(CELayer layer, List<ILayerContext> layerContexts, Map<String, LayerEncoderOption> options)
	{
		// A layer without a matching context (index -1) is never exported. Otherwise the per-layer
		// layerEnabled option at the same index decides, and it is unboxed as a Boolean.
		final int layerIdx = getLayerIndex(layer, layerContexts);
		if (layerIdx == -1)
			return false;
		return (Boolean) options.get("layerEnabled").getValue(layerIdx);
	}

	@Override
	public void visitDerivable(GenerateJob generateJob, MegaMap megaMap, IDerivable derivable)
	{
		// Tags every derivable with its layer name and UID, and clamps it to the ground, before
		// object attributes are applied.
		addLayerNameAndUID(megaMap, derivable);
		megaMap.add("/enc/com.esri.prt.codecs.WebSceneEncoder/elevationMode", "clampToGround");

		// apply attributes to object
		addObjectAttributes(megaMap, derivable);

		if (derivable instanceof CETransientLayerSource)
		{
			// offset polygons of transient layer sources
			megaMap.add("/enc/polygonOffset", true);

			CELayer layer = ((CETransientLayerSource) derivable).getLayerObject();
			if (layer instanceof CEFunctionAttributeLayer)
			{
				CEFunctionAttributeLayer attributeLayer = (CEFunctionAttributeLayer) layer;

				// apply opacity
				final double opacity = attributeLayer.getAlpha();
				// Opacity is written only when it differs from 1, so fully opaque layers add no
				// modulation entry.
				if (opacity != 1)
				{
					megaMap.add("/enc/materialModulation/opacity", opacity);
				}

				// apply color
				final RGB rgb = attributeLayer.getRGBColor();
				// Pure white is treated as no tint. Any other colour is scaled into 0..1 per
				// channel; for example RGB(255, 128, 0) becomes {1.0, 0.502, 0.0}.
				if (rgb.red != 255 || rgb.green != 255 || rgb.blue != 255)
				{
					megaMap.add("/enc/materialModulation/color", new double[] { rgb.red / 255.0, rgb.green / 255.0, rgb.blue / 255.0 });
				}
			}
		}
	}

	@Override
	public void generateInit(final GenerateJob generateJob, final EncoderOptionsList optionsList) throws Exception
	{
		super.generateInit(generateJob, optionsList);

		// A fresh options object with the same encoder info collects the texture and provider
		// options for this run. The per-layer arrays are still read from the last entry of the
		// list.
		final EncoderOptions localOptions = new EncoderOptions(optionsList.getLast().getEncoderInfo());

		texSettings.addSettingsToOptions(localOptions);

		edProvider.addOptions(localOptions);

		final EncoderOptions options = optionsList.getLast();
		final IDerivable[] derivables = generateJob.getDerivables();

		// calculate bbox for each layer
		final Map<CELayer, C3DBoundingBox> layer2bbox = new HashMap<CELayer, C3DBoundingBox>();
		// First pass: unions the bounding boxes of all derivables sharing a container, so every
		// shape of one layer ends up with the same origin.
		for (int i = 0; i < derivables.length; i++)
		{
			final IDerivable d = derivables[i];
			// A derivable without a container maps to the null key here; the second pass uses that
			// derivable's own box instead.
			final CELayer layer = (CELayer) d.getContainer();
			C3DBoundingBox bbox = layer2bbox.get(layer);
			if (bbox == null)
			{
				bbox = new C3DBoundingBox();
				layer2bbox.put(layer, bbox);
			}
			bbox.add(d.getBoundingBox());
		}

		// calculate origin for features in PRT
		layerCenters = new double[derivables.length * 3];
		// Second pass: for derivable i, its layer's box (or its own box) supplies the
		// bottom-centre point, and the derivable's origin converts it from render coordinates to
		// world coordinates.
		for (int i = 0; i < derivables.length; i++)
		{
			final IDerivable d = derivables[i];
			final CELayer layer = (CELayer) d.getContainer();
			final C3DBoundingBox bbox = layer == null ? d.getBoundingBox() : layer2bbox.get(layer);

			// 1. layer center
			final float[] center = { bbox.getCenterX(), bbox.getMinY(), bbox.getCenterZ() };

			// 2. layer center in WC
			final double[] layerCenterWC = d.getOrigin().render2wc(center);

			// Stored at i*3 so getLayerCoord can read it with the same derivable index.
			layerCenters[i * 3 + 0] = layerCenterWC[0];
			layerCenters[i * 3 + 1] = layerCenterWC[1];
			layerCenters[i * 3 + 2] = layerCenterWC[2];
		}

		// get texture settings: global or for panorama layer
		final CEPanoramaLayer panoramaLayer = getPanoramaLayer();
		boolean hasPanoramaInScene = false;
		// These defaults apply when there is no panorama layer or it is disabled; in that case
		// hasPanoramaInScene stays false and no panorama is written.
		String panoramaTexEncoding = TexturePresets.ORIGINAL.getEncoding();
		double panoramaScaling = 1;
		double panoramaQuality = 1;
		int panoramaMaxDimension = TexturePresets.ORIGINAL.getMaxDim();
		try
		{
			// get panorama parameters and check if panorama layer enabled
			final String[] lyrUIDs = (String[]) options.get("layerUID");
			final boolean[] lyrEnableds = (boolean[]) options.get("layerEnabled");
			final String[] lyrEncodings = (String[]) options.get("layerTextureEncoding");
			final double[] lyrQualities = (double[]) options.get("layerTextureQuality");
			final double[] lyrScalings = (double[]) options.get("layerTextureScaling");
			final int[] lyrMaxDims = (int[]) options.get("layerTextureMaxDimension");
			final String panoUID = panoramaLayer.getUUIDString();
			// The per-layer option arrays run in parallel, so index i is the same layer in every
			// array. The loop stops at the first matching UID whether or not that layer is
			// enabled.
			for (int i = 0; i < lyrUIDs.length; i++)
			{
				if (lyrUIDs[i].equals(panoUID))
				{
					if (lyrEnableds[i])
					{
						hasPanoramaInScene = true;
						panoramaTexEncoding = lyrEncodings[i];
						panoramaScaling = lyrScalings[i];
						panoramaQuality = lyrQualities[i];
						panoramaMaxDimension = lyrMaxDims[i];
					}
					break;
				}
			}
		}
		catch (final Throwable e)
		{
			// Any failure here, including a missing panorama layer or option arrays of another
			// type, is logged. The defaults set above stay in place.
			LOG.severeNoDialog(e);
		}

		final List<String> jsonInject = new ArrayList<String>();
		// The collector receives null instead of the panorama layer when the panorama is not
		// enabled, which makes createSceneDataJSON skip every panorama snippet.
		final SceneDataCollector sdf = new SceneDataCollector(hasPanoramaInScene ? panoramaLayer : null, panoramaTexEncoding, panoramaScaling,
				panoramaQuality, panoramaMaxDimension);
		// Runs the collector on the SWT thread and waits for it, so the JSON list and camera name
		// read on the next lines are complete.
		ExecDomain.SWT.schedule(sdf, Exec.SYNC);
		jsonInject.addAll(sdf.getJSON());

		// injectJSON is only set when at least one snippet was produced. initialCameraName is
		// always set, even to null when no camera or bookmark exists.
		if (!jsonInject.isEmpty())
		{
			options.put("injectJSON", jsonInject.toArray(new String[jsonInject.size()]));
		}
		options.put("initialCameraName", sdf.getInitialCameraName());
	}

	@Override
	public double getLayerCoord(int index, AbstractCallbacks.CoordSelector coord, double deltaX, double deltaY, double deltaZ)
	{
		// Adds the caller's delta to the stored origin of derivable index; for example, a centre x
		// of 100.0 with deltaX 2.5 gives 102.5. Any other selector yields 0.
		switch (coord)
		{
		case LAYER_X:
			return layerCenters[index * 3 + 0] + deltaX;
		case LAYER_Y:
			return layerCenters[index * 3 + 1] + deltaY;
		case LAYER_Z:
			return layerCenters[index * 3 + 2] + deltaZ;
		default:
			return 0;
		}
	}

	@Override
	public void updateFlags(String key, ISimpleAnnotated data, Flags flags)
	{
		// for WKID, always read-only
		if (key.equals("wkid"))
			flags.set(Flags.Flag.GUI_READONLY);

		// always hide these items
		if (key.equals("objectInteraction"))
			flags.set(Flags.Flag.HIDDEN);
		else if (key.equals("objectMetadata"))
			flags.set(Flags.Flag.HIDDEN);
		else if (key.equals("textureEnable"))
			flags.set(Flags.Flag.HIDDEN);
		else if (key.equals("textureMaxDimension"))
			flags.set(Flags.Flag.HIDDEN);
		else if (key.equals("textureScalingFactor"))
			flags.set(Flags.Flag.HIDDEN);
		else if (key.equals("textureQuality"))
			flags.set(Flags.Flag.HIDDEN);
		else if (key.equals("textureCompression"))
			flags.set(Flags.Flag.HIDDEN);
	}

	@Override
	public void addOptions(AbstractExportContext context)
	{
		// The order matters: base options first, then general settings, then the scene texture
		// settings.
		super.addOptions(context);
		generalSettings.addOptions(context);
		texSettings.addOptions(context);
	}

	@Override
	public boolean hasPerLayerOptions()
	{
		return true;
	}

	@Override
	public ILayerContextFactory getLayerContextFactory(LinkedHashMap<String, LayerEncoderOption> globalLayerOptions, List<ILayerContext> layerContexts,
			List<PRTModelExportContext.ExportLayer> exportLayers)
	{
		return new WebSceneLayerContextFactory(globalLayerOptions, layerContexts, exportLayers);
	}

	public static CEPanoramaLayer getPanoramaLayer()
	{
		// Returns the first panorama layer in the current model, or null when the model has none.
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		final List<?> panoramias = model.findLayers(CEPanoramaLayer.class);
		return panoramias.size() > 0 ? (CEPanoramaLayer) panoramias.get(0) : null;
	}

	/**
	 * Adds the scene's cameras, lights and panorama as JSON snippets to the injection list.
	 * 
	 * @return initial camera name
	 */
	protected String createSceneDataJSON(ArrayList<String> jsonInject, CEModel model, CEPanoramaLayer panoramaLayer, String panoramaTexEncoding,
			double panoramaScaling, double panoramaQuality, int panoramaMaxDimension)
	{

		// get scene's projected coordinate system
		CoordSys cs = model.getSceneCS();
		// Without a scene coordinate system the null projection is used, so the lon/lat
		// conversions below still have a converter.
		if (cs == null)
			cs = CoordSysFactory.getNullProjection();

		// converter to lon/lat and global origin
		final ToFromWorldLonLatList lllist = new ToFromWorldLonLatList(cs);
		// The origin is added to camera positions in getCamConfig and subtracted again in
		// rc2latLonArr, which keeps the written positions and the derived lon/lat consistent.
		final Vector3D globalOrigin = new Vector3D();

		final C3DContext context = getC3DContext();

		String initialCameraName = null;

		// create camera
		try
		{
			final StringWriter bout = new StringWriter();
			final JsonGenerator gen = new JsonFactory().createGenerator(bout);
			gen.writeStartObject();
			{
				// cameras
				gen.writeObjectFieldStart("cameras");
				{
					Object currentCam = null;

					// firstly, get perspective camera from current model
					if (context != null)
					{
						currentCam = context.getCamera();
					}

					// secondly, get a perspective camera from the model's cameras (else the last one)
					if (currentCam == null)
					{
						// If none of the model's cameras is perspective, the loop ends with the
						// last camera in currentCam; with no cameras at all, currentCam stays
						// null.
						final Iterator<?> cameras = CEModelProvider.getDefault().getCameras().getAll().iterator();
						while (cameras.hasNext())
						{
							currentCam = cameras.next();
							if (((C3DCameraState) currentCam).perspective)
							{
								break;
							}
						}
					}

					// write the current camera
					if (currentCam != null)
					{
						final C3DCameraState ccam = (C3DCameraState) currentCam;
						gen.writeObjectFieldStart(ccam.getName());
						{
							getCamConfig(gen, ccam, lllist, globalOrigin);
						}
						gen.writeEndObject();
					}

					// thirdly, write the model bookmarks and use the first one if no camera was found
					@SuppressWarnings("unchecked")
					final Collection<C3DBookmarks.Bookmark> bookmarks = (Collection<C3DBookmarks.Bookmark>) (Collection<?>) CEModelProvider.getDefault()
							.getBookmarks().getAll();
					// Every bookmark is written as its own named camera. Bookmarks are passed as
					// C3DCameraState, so the cast on the initial camera below also holds for them.
					for (final C3DBookmarks.Bookmark bookmark : bookmarks)
					{
						gen.writeObjectFieldStart(bookmark.getName());
						{
							getCamConfig(gen, bookmark, lllist, globalOrigin);
						}
						gen.writeEndObject();

						// The first bookmark becomes the initial camera only when neither the
						// context nor the model supplied one.
						if (currentCam == null)
						{
							currentCam = bookmark;
						}

					}

					// 4. set initial camera
					if (currentCam != null)
					{
						initialCameraName = ((C3DCameraState) currentCam).getName();
					}
				}
				gen.writeEndObject();

				// lights
				gen.writeObjectFieldStart("lights");
				{
					createLightsObject(gen, context, lllist, globalOrigin);
				}
				gen.writeEndObject();
			}
			gen.writeEndObject();
			gen.close();

			jsonInject.add("root");
			jsonInject.add(bout.toString());
		}
		catch (final Throwable e)
		{
			LOG.severeNoDialog(e);
		}

		// create panorama
		if (panoramaLayer != null)
		{
			// This ID names the panorama object and also forms the texture names through the
			// prefixes.
			final String objId = "panorama";

			// get panorama object (references)
			try
			{
				final StringWriter bout = new StringWriter();
				final JsonGenerator gen = new JsonFactory().createGenerator(bout);
				gen.writeStartObject();
				{
					gen.writeObjectFieldStart(objId);
					{
						gen.writeStringField("type", "standard");
						gen.writeObjectFieldStart("params");
						{
							gen.writeStringField("name", objId);
							JSONUtils.writeArray(gen, "translation", new float[] { 0, 0, 0 });
							// The panorama sits at the scene origin, so its location and extent
							// lat/lon are both derived from the point (0, 0, 0).
							JSONUtils.writeArray(gen, "locationLatLon", rc2latLonArr(new float[] { 0, 0, 0 }, globalOrigin.c, lllist));
							gen.writeNumberField("elevation", 0.0);
							gen.writeStringField("elevationMode", "altitude");
							gen.writeStringField("layer", panoramaLayer.getLabel());
							JSONUtils.writeArray(gen, "extent", new float[][] { { -1, -1, -1, 1, 1, 1 } });
							JSONUtils.writeArray(gen, "extentLatLon", rc2latLonArr(new float[] { 0, 0, 0 }, globalOrigin.c, lllist));
							gen.writeArrayFieldStart("geometries");
							gen.writeStartObject();
							{
								gen.writeStringField("geometry", PANORAMA_GEO_NAME);
								JSONUtils.writeArray(gen, "materials", new String[] { PANORAMA_MAT_NAME });
								JSONUtils.writeArray(gen, "transformation", Matrix4x4.identity);
							}
							gen.writeEndObject();
							gen.writeEndArray();
							gen.writeBooleanField("receiveShadow", false);
							gen.writeBooleanField("castShadow", false);
						}
						gen.writeEndObject();
					}
					gen.writeEndObject();
				}
				gen.writeEndObject();
				gen.close();

				jsonInject.add("objects");
				jsonInject.add(bout.toString());
			}
			catch (final Throwable e)
			{
				LOG.severeNoDialog(e);
			}

			// create panorama geometry
			try
			{
				final StringWriter bout = new StringWriter();
				final JsonGenerator gen = new JsonFactory().createGenerator(bout);
				gen.writeStartObject();
				{
					gen.writeObjectFieldStart(PANORAMA_GEO_NAME);
					{
						gen.writeStringField("type", "sphere");
						gen.writeObjectFieldStart("params");
						{
							// A unit sphere with 8 by 8 segments carries the environment texture.
							gen.writeNumberField("radius", 1);
							gen.writeNumberField("segmentsWidth", 8);
							gen.writeNumberField("segmentsHeight", 8);
						}
						gen.writeEndObject();
					}
					gen.writeEndObject();
				}
				gen.writeEndObject();
				gen.close();

				jsonInject.add("geometries");
				jsonInject.add(bout.toString());
			}
			catch (final Throwable e)
			{
				LOG.severeNoDialog(e);
			}

			// create panorama material
			try
			{
				final StringWriter bout = new StringWriter();
				final JsonGenerator gen = new JsonFactory().createGenerator(bout);
				gen.writeStartObject();
				{
					gen.writeObjectFieldStart(PANORAMA_MAT_NAME);
					{
						gen.writeStringField("type", "standard");
						gen.writeObjectFieldStart("params");
						{
							gen.writeNumberField("color", 0xffffff);
							gen.writeNumberField("opacity", 1);
							// With SKIP the material has no map and stays plain white; the texture
							// export below is skipped as well.
							if (!panoramaTexEncoding.equals("SKIP"))
								gen.writeStringField("map", PANORAMA_ENVTEX_PREFIX + objId);
						}
						gen.writeEndObject();
					}
					gen.writeEndObject();
				}
				gen.writeEndObject();
				gen.close();

				jsonInject.add("materials");
				jsonInject.add(bout.toString());
			}
			catch (final Throwable e)
			{
				LOG.severeNoDialog(e);
			}

			// export or reuse textures as base64 PNG/JPG
			if (!panoramaTexEncoding.equals("SKIP"))
			{
				String envJPGBase64 = null;
				String reflPNGBase64 = null;
				try
				{
					// load file
					final String envFileName = panoramaLayer.getEnvironment();
					final String reflFileName = panoramaLayer.getReflection();

					// load original raw data as base64 URI
					final IResource resource = CEModelProvider.getDefault().getFile(model);
					// Map paths resolve against the project of the scene file, or against the
					// workspace root when the model has no file.
					final IResource root = resource == null ? WorkspaceResources.getWorkspaceRoot() : resource.getProject();
					final File envFile = WorkspaceResources.toFile(CEProjectFolders.resolveFile(CEFolder.MAPS, root.getProject(), envFileName, true));
					final File reflFile = WorkspaceResources.toFile(CEProjectFolders.resolveFile(CEFolder.MAPS, root.getProject(), reflFileName, true));

					// With TRY_TO_REUSE_SOURCE, a JPEG or PNG source that fits within maxDim (0: no
					// limit) is embedded unchanged. Everything else is re-encoded.
					final boolean bReusePanoFiles = panoramaTexEncoding.equals("TRY_TO_REUSE_SOURCE");

					final Map<String, String> metadata = new HashMap<String, String>();
					metadata.put("quality", String.valueOf(panoramaQuality));

					// The panorama scaling is passed as toBase64Image's quality argument, where it
					// acts as the scale factor; the quality value travels in the metadata map
					// instead.
					envJPGBase64 = toBase64Image(envFile, metadata, (float) panoramaScaling, panoramaMaxDimension, bReusePanoFiles);
					reflPNGBase64 = toBase64Image(reflFile, metadata, (float) panoramaScaling, panoramaMaxDimension, bReusePanoFiles);
				}
				catch (final IOException | NullPointerException e)
				{
					// A missing image resolves to a null file.
					LOG.warning("could not convert panorama textures", e);
					envJPGBase64 = null;
					reflPNGBase64 = null;
				}

				// The textures section is written only when both images converted; one missing
				// image drops the pair entirely.
				if (envJPGBase64 != null && reflPNGBase64 != null)
				{
					try
					{
						final StringWriter bout = new StringWriter();
						final JsonGenerator gen = new JsonFactory().createGenerator(bout);
						gen.writeStartObject();
						{

							gen.writeObjectFieldStart(PANORAMA_ENVTEX_PREFIX + objId);
							{
								gen.writeStringField("type", "standard");
								gen.writeObjectFieldStart("params");
								{
									JSONUtils.writeArray(gen, "wrap", new String[] { "repeat", "repeat" });
									gen.writeStringField("uri", envJPGBase64);
								}
								gen.writeEndObject();
							}
							gen.writeEndObject();

							gen.writeObjectFieldStart(PANORAMA_REFLTEX_PREFIX + objId);
							{
								gen.writeStringField("type", "standard");
								gen.writeObjectFieldStart("params");
								{
									JSONUtils.writeArray(gen, "wrap", new String[] { "repeat", "repeat" });
									gen.writeStringField("uri", reflPNGBase64);
								}
								gen.writeEndObject();
							}
							gen.writeEndObject();
						}
						gen.writeEndObject();
						gen.close();

						jsonInject.add("textures");
						jsonInject.add(bout.toString());
					}
					catch (final Throwable e)
					{
						LOG.severeNoDialog(e);
					}
				}
			}
		}

		return initialCameraName;
	}

	/**
	 * Interleaves latitude before longitude per point; for example, two points give [lat0, lon0,
	 * lat1, lon1].
	 */
	static double[] lonLatList2arr(LonLatList p)
	{
		final double[] lons = p.getLons();
		final double[] lats = p.getLats();
		final int n = p.size();
		final double[] a = new double[n * 2];
		for (int i = 0; i < n; i++)
		{
			a[i * 2] = lats[i];
			a[i * 2 + 1] = lons[i];
		}
		return a;
	}

	/**
	 * p holds x, y, z triplets, so its length must be a multiple of 3; the assert only checks this
	 * when assertions are enabled. Each point is shifted by the global origin before conversion
	 * from world coordinates, and one lat/lon pair is returned per point.
	 */
	static double[] rc2latLonArr(float[] p, double[] globalOrigin, ToFromWorldLonLatList lllist) throws ProjectionException
	{
		assert p.length % 3 == 0;
		final double[] rcgl = new double[p.length];
		for (int i = 0; i < p.length; i += 3)
		{
			rcgl[i + 0] = p[i + 0] - globalOrigin[0];
			rcgl[i + 1] = p[i + 1] - globalOrigin[1];
			rcgl[i + 2] = p[i + 2] - globalOrigin[2];
		}
		return lonLatList2arr(lllist.fromWC(rcgl));
	}

	protected void getCamConfig(final JsonGenerator gen, C3DCameraState cam, final ToFromWorldLonLatList lllist, final Vector3D globalOrigin)
			throws ProjectionException, JsonGenerationException, IOException
	{
		// Position and focus are shifted by the global origin; the camera state itself is left
		// unchanged.
		final Vector3D rcPos = new Vector3D(cam.getTranslateWC());
		rcPos.addEq(globalOrigin);
		final Vector3D rcFocus = new Vector3D(cam.getPoIWC());
		rcFocus.addEq(globalOrigin);

		gen.writeStringField("type", cam.perspective ? "perspective" : "ortho");
		gen.writeObjectFieldStart("params");
		{
			if (cam.perspective)
			{
				// add field of view
				gen.writeNumberField("fov", cam.getAngleOfView());
			}
			else
			{
				// TODO insert orthogonal view area asserting extent
				gen.writeNumberField("bottom", 0.0);
				gen.writeNumberField("top", 0.0);
				gen.writeNumberField("left", 0.0);
				gen.writeNumberField("right", 0.0);
			}

			// translation
			JSONUtils.writeArray(gen, "position", rcPos.c);

			// focus
			JSONUtils.writeArray(gen, "target", rcFocus.c);

			// up
			JSONUtils.writeArray(gen, "up", cam.getViewUpVector().c);

			// insert derived info
			JSONUtils.writeArray(gen, "locationLatLon", rc2latLonArr(new Vector3Df(rcPos.c).c, globalOrigin.c, lllist));
			// The Y component of the shifted position is written as the elevation, because Y is
			// the vertical axis of these coordinates.
			gen.writeNumberField("elevation", rcPos.c[1]);
			gen.writeStringField("elevationMode", "relativeToGround");
		}
		gen.writeEndObject();
	}

	protected void createLightsObject(final JsonGenerator gen, C3DContext context, final ToFromWorldLonLatList lllist, final Vector3D globalOrigin)
			throws ProjectionException, JsonGenerationException, IOException
	{
		final C3DLightState lightState = CEModelProvider.getDefault().getLightState();

		// write directional light
		gen.writeObjectFieldStart("default_light");
		{
			gen.writeStringField("type", "directional");
			gen.writeObjectFieldStart("params");
			{
				// The direction is a fixed normalised (1, 1, 1), about (0.577, 0.577, 0.577), and
				// is not taken from the light state.
				JSONUtils.writeArray(gen, "direction", new Vector3Df(1.0, 1.0, 1.0).normalize().c);
				JSONUtils.writeArray(gen, "locationLatLon", rc2latLonArr(new float[] { 0, 0, 0 }, globalOrigin.c, lllist));
				JSONUtils.writeArray(gen, "color", new float[] { 1, 1, 1 });
				gen.writeNumberField("intensity", lightState.getLightInt());
				// Shadows are on only when a 3D context exists and both its shadow and lighting
				// switches are on.
				boolean shadow = context != null ? (context.hasShadows() && context.isLighted()) : false;
				gen.writeBooleanField("shadows", shadow);
				gen.writeNumberField("shadowAttenuation", lightState.getShadowAtt());
			}
			gen.writeEndObject();
		}
		gen.writeEndObject();

		// write ambient light
		gen.writeObjectFieldStart("ambient_light");
		{
			gen.writeStringField("type", "ambient");
			gen.writeObjectFieldStart("params");
			{
				JSONUtils.writeArray(gen, "color", new float[] { 1, 1, 1 });
				gen.writeNumberField("intensity", lightState.getAmbientInt());
				boolean ssao = context != null ? context.hasSSAO() : false;
				gen.writeBooleanField("ssao", ssao);
				gen.writeNumberField("ssaoAttenuation", lightState.ssaoAtt);
				// Maps the radius linearly: 0.1 gives (0)*19/49.9+1 = 1, and 50 gives
				// 49.9*19/49.9+1 = 20.
				final double ssaoRadius = (lightState.ssaoRadius - 0.1) * 19 / 49.9 + 1;
				gen.writeNumberField("ssaoRadius", ssaoRadius);
				gen.writeNumberField("ssaoFilterRadius", 4);
				gen.writeNumberField("ssaoSamples", lightState.ssaoSamples.toInt());
			}
			gen.writeEndObject();
		}
		gen.writeEndObject();
	}

	/**
	 * Returns a base64 data URI for the image in f. When bKeepSource is set and the source is JPEG
	 * or PNG within maxDim, the file bytes are embedded unchanged; otherwise the image is
	 * re-encoded as JPEG. The method returns null when no scaled image is produced.
	 */
	protected String toBase64Image(File f, Map<String, String> metadata, float quality, int maxDim, boolean bKeepSource) throws IOException
	{
		// load frame
		Frame frame = CEUtilities.loadImage(f.getAbsolutePath());

		// determine destination file format
		String extension = TextUtilities.getFileExtensionWithoutDot(f.getName()).toLowerCase();
		String destFormat = null;
		if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("jpe"))
		{
			// JPEG
			destFormat = "image/jpeg";
		}
		else if (extension.equals("png"))
		{
			// PNG
			destFormat = "image/png";
		}
		else
		{
			// Other formats cannot be embedded unchanged, so they are always re-encoded;
			// destFormat stays null but is then never used.
			bKeepSource = false;
		}

		// copy original file?
		if (bKeepSource && (maxDim <= 0 || frame.dimI <= maxDim && frame.dimJ <= maxDim))
		{
			return IOUtilities.createBase64URI(destFormat, f);
		}

		// get image or convert frame
		final BufferedImage bufIm = frame.toBufferedImage();

		// scale down image
		BufferedImage scaledImage = quality > 0.1 && quality <= 1 ? ImageScaler.getScaledLimitedInstance(bufIm, quality, quality, maxDim,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR, false) : bufIm;

		// encode as base64
		if (scaledImage != null)
		{
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Re-encoded output is always JPEG, even for PNG sources, and the metadata map carries
			// the quality setting to the encoder.
			final String mimeType = "image/jpeg";
			final StillFrameStreamSink encoder = new StillFrameStreamSink();

			encoder.setMetadata(metadata);
			encoder.setStream(bout, mimeType);
			encoder.setFrame(Frame.newFrame(scaledImage));
			encoder.close();

			return IOUtilities.createBase64URI(mimeType, bout.toByteArray());
		}

		return null;
	}

	/*
	 * Helper classes
	 */

	/**
	 * get model / layer data
	 */
	class SceneDataCollector extends GuardedRunnable
	{
		private ArrayList<String> jsonInjection = new ArrayList<String>();
		private CEPanoramaLayer panoramaLayer;
		private String panoramaTexEncoding;
		private double panoramaScaling;
		private double panoramaQuality;
		private int panoramaMaxDimension;

		private String initialCameraName;

		public SceneDataCollector(CEPanoramaLayer panoramaLayer, String panoramaTexEncoding, double panoramaScaling, double panoramaQuality,
				int panoramaMaxDimension)
		{
			this.panoramaLayer = panoramaLayer;
			this.panoramaTexEncoding = panoramaTexEncoding;
			this.panoramaScaling = panoramaScaling;
			this.panoramaQuality = panoramaQuality;
			this.panoramaMaxDimension = panoramaMaxDimension;
		}

		@Override
		protected void runGuarded() throws Throwable
		{
			// Uses the model from the enclosing encoder, and the panorama settings captured when
			// the collector was created.
			initialCameraName = createSceneDataJSON(jsonInjection, getModel(), panoramaLayer, panoramaTexEncoding, panoramaScaling, panoramaQuality,
					panoramaMaxDimension);
		}

		public List<String> getJSON()
		{
			// Returns the internal list itself, which the caller copies into its own list.
			return jsonInjection;
		}

		public String getInitialCameraName()
		{
			return initialCameraName;
		}
	}

	/**
	 * The defaults are pickable objects and all metadata.
	 */
	public static class WSGeneralSettings extends GeneralSettings
	{
		@AdaptableField(name = "Object Interaction")
		public IWebSceneEncoderKeys.Interaction interaction = IWebSceneEncoderKeys.Interaction.PICKABLE;

		@AdaptableField(name = "Object Metadata")
		public IWebSceneEncoderKeys.Metadata metadata = IWebSceneEncoderKeys.Metadata.ALL;
	}

	public static class TextureSettings extends AbstractExportSettingsGroup
	{
		@AdaptableField(name = "Textures", prefix = "a00", tooltip = "Texture settings for whole scene.")
		protected TexturePresets textures = TexturePresets.COMPACT;

		public TextureSettings()
		{
			super("Texture Settings", "000040000");
		}
	}
}
