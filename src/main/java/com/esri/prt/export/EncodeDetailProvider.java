/*
 * Collects what an export run reports through its callbacks and turns it into a report, either as
 * plain text or as nested maps for Python. putJobDetails must run first: it reads the writeLog
 * option and sets the flag that every callback and both report builders check, so with logging off
 * nothing is stored and the reports come back empty. The callbacks fill shared maps keyed by scene
 * id, asset URI and output URI. getStringLog and getPythonLog then walk those maps together with
 * the job's derivables, using each derivable's array position as its scene id. The job outcome set
 * through putJobException decides how much of the text report is written.
 */
package com.esri.prt.export;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.CEClientException;
import com.esri.prt.clients.ce.EncoderInfo;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cga.CGAUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.AsciiTable;
import org.corebounce.util.TextUtilities;

/**
 * A utility class gathering details about the export process.
 * 
 * It receives the content and log callbacks of the export
 * and issues a formatted log describing the export. The format can either be plain text or a map for Python.
 * 
 */
public class EncodeDetailProvider 
{
	/**
	 * The clock starts at construction, so the reported duration runs from creating this object to
	 * the first report call; an endTime of -1 marks that no report has been built yet.
	 */
	public EncodeDetailProvider()
	{
		reportedData = new LinkedHashMap<String, FileContents>();
		startTime = System.currentTimeMillis();
		startDate = new Date();
		endTime = -1;
	}
	
	/** Is logging needed */
	public boolean isLogActive() 
	{
		return logActive;
	}

	/** Save job details for later output */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void putJobDetails(GenerateJob job, EncoderOptionsList encoderOpts)
	{
		// Reset first, so a job without the writeLog option leaves every callback inactive even if
		// an earlier job on this object had logging on.
		logActive = false;
		if (!encoderOpts.getLast().containsKey("writeLog"))
			return;
		
		// The option value is cast straight to Boolean, so writeLog must hold a Boolean.
		logActive = (Boolean) encoderOpts.getLast().get("writeLog");
		if (!logActive)
			return;
		
		derivables = job.getDerivables();
		
		// A TreeMap keeps the options sorted by key, which is the order the text report lists them
		// in.
		encoderOptions = new TreeMap<String, Object>();
		EncoderOptions options = encoderOpts.getLast();
		// Keys ending in "_state" are left out of the report; the raw Set cast is needed because
		// keySet is untyped here.
		for (String key : (Set<String>) (Set) options.keySet())
			if (!key.endsWith("_state"))
				encoderOptions.put(key, options.get(key));
		
		EncoderInfo encoderInfo = options.getEncoderInfo();
		// These are put after the option copy, so they replace any option of the same name.
		encoderOptions.put("encoderID", encoderInfo.getID());
		encoderOptions.put("encoderName", encoderInfo.getEncoderName());
	}
	
	/** Save job exception */
	public void putJobException(Throwable exception)
	{
		// Only a CEClientException with STATUS_OK or STATUS_NOT_ALL_IS_GENERATED leads to the
		// detailed text report; any other throwable reduces it to its message.
		this.exception = exception;
	}
	
	
	// export callbacks
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addOptions(EncoderOptions options)
	{		
		// Merges later option sets into those saved by putJobDetails, and a key already present
		// takes the newer value. Whenever logging is on, putJobDetails has already created
		// encoderOptions.
		if (!logActive)
			return;
		
		for (String key : (Set<String>) (Set) options.keySet())
			if (!key.endsWith("_state"))
				encoderOptions.put(key, options.get(key));
	}
	
	public void assetError(int id, CEClient.CGAErrorLevel level, String assetURI, String msg, String msgURI)
	{
		if (!logActive)
			return;
		
		// Any level other than error or info is labelled as a warning.
		String errorType = "Warning: ";
		if (level == CEClient.CGAErrorLevel.CGAERROR)
			errorType = "Error: ";
		else if (level == CEClient.CGAErrorLevel.CGAINFO)
			errorType = "Info: ";
		
		// Messages are grouped per asset in a set, so the same message reported twice for one
		// asset appears once.
		Set<String> errors = assetErrors.get(assetURI);
		if (errors == null)
		{
			errors = new HashSet<String>();
			assetErrors.put(assetURI, errors);
		}
		// The stored text is the level label followed by msgURI, not msg.
		errors.add(errorType + msgURI.replace("\n", "; "));	// it may be a multi-line message - remove the new line marks
	}
	
	public void generateError(int sceneID, CEClient.Status status, String errorMsg)
	{
		if (!logActive)
			return;

		// One list per scene id, kept in arrival order; a recorded error later makes that
		// derivable's status FALLBACK or ERROR instead of OK.
		List<GenerateError> errors = generateErrors.get(sceneID);
		if (errors == null)
		{
			errors = new LinkedList<GenerateError>();
			generateErrors.put(sceneID, errors);
		}
		errors.add(new GenerateError(status, errorMsg));
	}
	
	public void cgaError(int sceneID, CEClient.CGAErrorLevel level, String errorMsg)
	{
		if (!logActive)
			return;

		// Errors are the default bucket, so any level other than info or warning lands in
		// cgaErrors.
		Map<Integer, List<String>> mapErrors = cgaErrors;
		if (level == CEClient.CGAErrorLevel.CGAINFO)
			mapErrors = cgaInfos;
		else if (level == CEClient.CGAErrorLevel.CGAWARNING)
			mapErrors = cgaWarnings;
			
		List<String> errors = mapErrors.get(sceneID);
		if (errors == null)
		{
			errors = new LinkedList<String>();
			mapErrors.put(sceneID, errors);
		}
		errors.add(errorMsg);
		mapErrors.put(sceneID, errors);
	}
	
	/**
	 * Records one block of content written to an output and always returns STATUS_OK, so logging
	 * never changes the export's status.
	 */
	public CEClient.Status logStats(String outputURI, int[] sceneIDs, AbstractCodecInfo.ContentType cType, Map<String,Object> data)
	{
		if (!logActive)
			return CEClient.Status.STATUS_OK;
		
		// replace the primitive arrays by Object arrays
		convertPrimitiveArraysToObjectArrays(data);
		
		// Reports to the same outputURI accumulate in one FileContents; the LinkedHashMap keeps
		// outputs in the order they were first reported.
		FileContents fc = reportedData.get(outputURI);
		if (fc == null)
		{
			fc = new FileContents();
			reportedData.put(outputURI, fc);
		}
		
		// log which shapes went to this output
		if (sceneIDs != null)
		{
			for (int id : sceneIDs)
			{
				fc.mIsIndices.add(id);
				// Every scene id that reached any output is remembered here, which later turns an
				// errored derivable from ERROR into FALLBACK.
				derivablesWithContent.add(id);
			}
		}
		
		// log what content was sent to this output for these shapes
		if (fc.mData == null)
			fc.mData = new HashMap<String, ArrayList<Map<String, Object>>>();
		
		// Content is grouped by the content type's string form. Each call appends one map, so two
		// reports of the same type to one output give a list of two.
		ArrayList<Map<String, Object>> contentData = fc.mData.get(cType.toString());
		if (contentData == null)
		{
			contentData = new ArrayList<Map<String, Object>>();
			fc.mData.put(cType.toString(), contentData);
		}
		// The caller's map is stored as it is, after its arrays were converted in place.
		contentData.add(data);
		
		return CEClient.Status.STATUS_OK;
	}
	
	/**
	 * The report builders tell arrays from scalars with instanceof Object[], so a boolean, int or
	 * double array left primitive would be printed or mapped as one scalar value. Other primitive
	 * array types are not converted.
	 */
	protected void convertPrimitiveArraysToObjectArrays(Map<String,Object> data)
	{
		// Only existing keys get new values, so the entries of the key set being iterated stay the
		// same.
		for (String key : data.keySet())
		{
			Object val = data.get(key);
			if (val instanceof boolean[])
				data.put(key, ArrayUtilities.toObjectArray((boolean[]) val));
			if (val instanceof int[])
				data.put(key, ArrayUtilities.toObjectArray((int[]) val));
			if (val instanceof double[])
				data.put(key, ArrayUtilities.toObjectArray((double[]) val));
		}
	}
	
	
	// Build log as string
	
	/** Get string log */
	public String getStringLog()
	{
		// With logging off this returns an empty string.
		if (!logActive)
			return "";
		
		// endTime is fixed by the first report call, text or Python, so repeated calls show the
		// same duration. Example: a startTime of 1000 and an endTime of 3500 give 2.5s.
		if (endTime < 0)
			endTime = System.currentTimeMillis();
		
		// time and duration
		Double jobDuration = (endTime - startTime) / 1000.0;
		
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss zzz");
        String currentTime = dateFormat.format(startDate);

		String log = "Export time: " + currentTime + "\n" + "Export duration: " + jobDuration.toString() + "s";
		
		// encoding options
		log += "\n\n" + getOptionsStringLog();
		
		// The default exception is a CEClientException with STATUS_OK, so a job without
		// putJobException gets the full report.
		if (exception instanceof CEClientException)
		{
			CEClientException ceException= (CEClientException)exception;
			CEClient.Status status = ceException.getStatus();
			switch(status)
			{
			// Each section is separated by a blank line, and an empty section still leaves its
			// separator.
			case STATUS_OK:
				{
					// derivable generation errors
					String derivableLog = getDerivableStringLog();
					
					// asset errors
					String assetErrorsLog = getAssetErrorsStringLog();
					
					// content sent to outputs
					String filesLog = getFilesStringLog();
					
					log += "\n\n" + derivableLog + "\n\n" + assetErrorsLog + "\n\n" + filesLog;
					break;
				}
			// Same sections as STATUS_OK, with a leading note that generation recorded errors.
			case STATUS_NOT_ALL_IS_GENERATED:
				{
					log += "\n\n" + "There were errors recorded when generating the shapes.\n" + getDerivableStringLog();
					String assetErrorsLog = getAssetErrorsStringLog();
					String filesLog = getFilesStringLog();
					log += "\n\n" + assetErrorsLog + "\n\n" + filesLog;
					break;
				}
			// Any other status reports only the status name, with no derivable, asset or file
			// sections.
			default:
				{
					log += "\n\n" + "An error occurred during the export. The error status was '" + ceException.getStatus().toString() + "'"; 
					break;
				}
			}
		}
		else
			log += "\n\n" + "An error occurred during the export: " + exception.getMessage();		
		
		return log;
	}
	
	/** Get log as a map for Python */
	public Map<Object, Object> getPythonLog()
	{
		// Unlike the text log, the map has no time, duration or exception entry. The LinkedHashMap
		// keeps its four keys in insertion order.
		if (!logActive)
			return new LinkedHashMap<Object, Object>();
		
		if (endTime < 0)
			endTime = System.currentTimeMillis();
		
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		// The saved options map itself goes into the result, not a copy.
		map.put("Options", encoderOptions);
		map.put("Derivables", getDerivablePythonLog());
		map.put("Asset Errors", getAssetErrorsPythonLog());
		map.put("Files", getFilesPythonLog());
		
		return map;
	}
	
	/**
	 * Lists one option per line in key order. Primitive and String arrays are expanded with
	 * array2String, and any other value uses toString.
	 */
	protected String getOptionsStringLog() {
		
		if (encoderOptions == null)
			return "";
		
		String msg = "Export settings:";
		for (String key : encoderOptions.keySet())
		{
			msg += "\n\t" + key + ": ";
			Object val = encoderOptions.get(key);
			if (val instanceof boolean[])
				msg += array2String(ArrayUtilities.toObjectArray((boolean[]) val));
			else if (val instanceof int[])
				msg += array2String(ArrayUtilities.toObjectArray((int[]) val));
			else if (val instanceof double[])
				msg += array2String(ArrayUtilities.toObjectArray((double[]) val));
			else if (val instanceof String[])
				msg += array2String((String[]) val);
			else
				msg += val.toString();
		}
		
		return msg;
	}
	
	/**
	 * Joins the elements with ", " inside brackets: {1, 2} gives "[ 1, 2 ]", and an empty array
	 * gives "[  ]".
	 */
	protected static <T> String array2String(T[] array)
	{
		String msg = "[ ";
		boolean isFirst = true;
		for (int i = 0; i < array.length; ++i)
		{
			String prefix = isFirst? "" : ", ";
			msg += prefix + array[i].toString();
			isFirst = false;
		}
		msg += " ]";
		
		return msg;
	}
	
	/**
	 * An empty outputURI is shown as Unknown. The nested text for each output is indented one
	 * level deeper by rewriting its newlines.
	 */
	protected String getFilesStringLog() {

		if (reportedData.isEmpty())
			return "";
		
		Iterator<Entry<String, FileContents>> it = reportedData.entrySet().iterator();
		StringBuilder sb = new StringBuilder("Files created:");
		while (it.hasNext())
		{
			Entry<String, FileContents> entry = it.next();
			if ("".equals(entry.getKey()))
				sb.append("\n\tUnknown:");
			else
				sb.append("\n\t'").append(entry.getKey()).append("':");
			
			FileContents fc = entry.getValue();
			if (fc.mIsIndices.size() > 0)
				sb.append(getIsStringLog(fc.mIsIndices).replace("\n", "\n\t\t"));
			
			// content sent to outputs
			if (fc.mData != null)
				sb.append(getFileStringLog(fc.mData).replace("\n", "\n\t\t"));
		}
		
		return sb.toString();
	}
	
	/**
	 * Puts the scene ids for one output on one indented line, each followed by ", "; the HashSet
	 * gives no particular order.
	 */
	protected String getIsStringLog(Set<Integer> is)
	{
		StringBuilder sb = new StringBuilder("\nInitial shapes:\n\t");
		for (int i : is)
			sb.append(i).append(", ");

		return sb.toString();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Map<Object, Object> getFilesPythonLog()
	{
		if (reportedData.isEmpty())
			return new HashMap();
		
		Map<Object, Object> map = new HashMap();
		
		Iterator<Entry<String, FileContents>> it1 = reportedData.entrySet().iterator();
		while (it1.hasNext())
		{
			Map<Object, Object> fileMap = new HashMap();
			
			Entry<String, FileContents> entry = it1.next();
			
			// initial shapes
			FileContents fc = entry.getValue();
			// The set itself goes into the map, not a copy.
			if (fc.mIsIndices.size() > 0)
				fileMap.put("Indices", fc.mIsIndices);
			
			if (fc.mData != null)
				getFilePythonLog(fc.mData, fileMap);
			
			map.put(entry.getKey(), fileMap);
		}

		return map;
	}
	
	/**
	 * Writes one block per reported content, headed by the content type without its first three
	 * characters, so every content type string must have at least three characters. Two reports of
	 * one type give two blocks with the same heading.
	 */
	protected String getFileStringLog(Map<String, ArrayList<Map<String, Object>>> data)
	{
		StringBuilder sb = new StringBuilder();

		// for each content type
		Iterator<Entry<String, ArrayList<Map<String, Object>>>> it = data.entrySet().iterator();
		String contentType;
		while(it.hasNext())
		{
			Entry<String, ArrayList<Map<String, Object>>> entry = it.next();
			contentType = entry.getKey();

			int colNum = entry.getValue().size();
			for (int j = 0; j < colNum; ++j)
			{
				// get content type, skip the prefix
				sb.append("\n").append(contentType.substring(3)).append(":");
				
				// log one reported content
				sb.append(getContentTypeStringLog(entry.getValue().get(j)).replace("\n", "\n\t"));
			}
		}
		
		return sb.toString();
	}

	/**
	 * Splits a content map into scalars, listed sorted by key, and arrays, which are treated as
	 * the columns of one element table where row i holds element i of each array.
	 */
	protected String getContentTypeStringLog(Map<String, Object> content)
	{
		StringBuilder sb = new StringBuilder();
		ArrayList<String> scalarProps = new ArrayList<String>();
		ArrayList<String> arrayProps = new ArrayList<String>();

		//iterates through and assign array and scalar values to separate arrays
		Iterator<String> it = content.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			if (content.get(key) instanceof Object[])
				arrayProps.add(key);
			else
				scalarProps.add(key);
		}
		
		// the scalars
		Collections.sort(scalarProps);
		for (String key : scalarProps)
			sb.append("\n").append(key).append(": ").append(content.get(key));

		// the arrays: represent them in a table
		if (arrayProps.size() > 0)
		{
			// check all arrays are of equal length
			int arrayLength = ((Object[])content.get(arrayProps.get(0))).length;
			// Every array must match the first one's length. On any mismatch only the error line
			// is returned, and the scalars already written are dropped.
			Iterator<String> it1 = arrayProps.iterator();
			while (it1.hasNext())
			if (((Object[])content.get(it1.next())).length != arrayLength)
				// arrays not of same length, cannot group them into elements
				return "\nError: Not all arrays have the same length. Cannot group them to elements.";

			// arrays are of same length, so we can group them to elements
			// "Name" comes first, the rest is sorted alphabetically
			Collections.sort(arrayProps, new Comparator<String>(){
				// Example: Height, Name and Area are ordered as Name, Area, Height.
				public int compare(String a, String b) {
					if (a.equals(b)) return 0;
					if (a.equals("Name")) return -1;
					if (b.equals("Name")) return 1;
					return a.compareTo(b);
			}});
			
			// draw element properties into an ASCII table
			AsciiTable table = new AsciiTable(arrayProps.toArray(new String[arrayProps.size()]));
			// Only the header row and the header column get borders.
			table.setDrawBorder(false).setDrawRowBorder(false).setDrawHeaderRowBorder(true);
			table.setDrawColumnBorder(false).setDrawHeaderColumnBorder(true);
			
			// populate the table
			for(int i = 0; i < arrayLength; ++i)
			{
				// Example: with arrays Name {a, b} and Area {1, 2}, row 0 is {a, 1} and row 1 is
				// {b, 2}.
				Object[] row = new Object[arrayProps.size()];
				for(int c = 0; c < arrayProps.size(); ++c)
					row[c]= ((Object[])content.get(arrayProps.get(c)))[i];
				
				table.addLine(row);
			}
			
			sb.append("\n").append(table.getTable());
		}
		
		return sb.toString();
	}
	
	/**
	 * Fills fileMap with one entry per content type, keyed by the type string without its first
	 * three characters and holding an array with one map per report.
	 */
	protected void getFilePythonLog(Map<String, ArrayList<Map<String, Object>>> data, Map<Object, Object> fileMap)
	{
		// for each content type
		Iterator<Entry<String, ArrayList<Map<String, Object>>>> it = data.entrySet().iterator();
		while (it.hasNext())
		{
			Entry<String, ArrayList<Map<String, Object>>> entry = it.next();
			String contentType = entry.getKey();

			int colNum = entry.getValue().size();
			Object[] list = new Object[colNum];
			for (int j = 0; j < colNum; ++j)
				list[j] = getContentTypePythonLog(entry.getValue().get(j));
			
			// get content type, skip the prefix
			fileMap.put(contentType.substring(3), list);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Map<Object, Object> getContentTypePythonLog(Map<String, Object> content)
	{
		// Scalars become plain entries. If there are arrays, an "Elements" array holds one map per
		// index, pairing each array name with its element at that index.
		Map<Object, Object> list = new HashMap();
		Iterator<String> it = content.keySet().iterator();

		ArrayList<String> scalarProps = new ArrayList<String>();
		ArrayList<String> arrProps = new ArrayList<String>();
		while (it.hasNext())
		{
			String key = it.next();
			if (content.get(key) instanceof Object[])
				arrProps.add(key);
			else
				scalarProps.add(key);
		}
		for (int i = 0; i < scalarProps.size(); ++i)
			list.put(scalarProps.get(i), content.get(scalarProps.get(i)));

		if (arrProps.size() > 0)
		{
			int arrayLength = ((Object[]) content.get(arrProps.get(0))).length;
			// Lengths are checked against the first array; on a mismatch the scalars stay in the
			// map and "Error" is added instead of "Elements".
			for (int i = 1; i < arrProps.size(); ++i)
			{
				if (((Object[])content.get(arrProps.get(i))).length != arrayLength)
				{
					// arrays not of same length, cannot group them into elements
					list.put("Error", "Not all arrays have the same length. Cannot group them to elements.");
					return list;
				}
			}
			
			// Example: Name {a, b} and Area {1, 2} give Elements [{Name: a, Area: 1}, {Name: b,
			// Area: 2}].
			Object[] attrs = new Object[arrayLength];
			for (int i = 0; i < arrayLength; ++i) 
			{
				Map<Object, Object> elemAttrmap = new HashMap();
				for (int j = 0; j < arrProps.size(); ++j)
					elemAttrmap.put(arrProps.get(j), ((Object[])content.get(arrProps.get(j)))[i]);
				
				attrs[i] = elemAttrmap;
			}
			
			list.put("Elements", attrs);
		}

		return list;
	}
	
	/**
	 * Writes a heading and then one message per line, indented under the derivable; a missing list
	 * writes nothing.
	 */
	private static void printErrors(StringBuilder sb, List<String> errors, String errType)
	{
		if (errors == null)
			return;

		sb.append("\n\t\t");
		sb.append(errType);
		for (String err : errors)
			sb.append("\n\t\t\t").append(err);
	}
	
	/** Get log about derivable generation */
	protected String getDerivableStringLog()
	{
		// Builds one row per derivable: the index right-aligned, the status, the quoted label
		// padded to the longest label, and the OID, followed by any generate and cga messages.
		if (derivables == null)
			return "";
		
		// get max label (name) length
		int maxLabelLength = 0;
		Integer iDerivable = 0;
		// getLabel(null) is called for every derivable to find the widest label, which sets the
		// padding below.
		while (iDerivable < derivables.length)
		{
			int labelLength = derivables[iDerivable].getLabel(null).length();
			if (labelLength > maxLabelLength)
				maxLabelLength = labelLength;
			iDerivable++;
		}
		
		// log derivables
		StringBuilder sb = new StringBuilder();
		
		// digits required to show the indices
		int maxDigits= Math.max(1, (int)Math.floor(Math.log10((double)derivables.length)) + 1);

		// Derivable positions serve as scene ids in every lookup below, matching the ids passed to
		// the error callbacks and logStats.
		iDerivable = 0;
		while (iDerivable < derivables.length)
		{
			// Pads the index to the digit count of the array length. Example: 12 derivables give 2
			// digits, so index 3 gets one leading space. For index 0, log10 gives negative
			// infinity, the int cast turns that into Integer.MIN_VALUE, and Math.max brings the
			// count back to 1.
			int currentDigits = Math.max(1, (int)Math.floor(Math.log10((double)(int)iDerivable)) + 1);

			sb.append("\n\t").append(TextUtilities.repeat(' ', maxDigits - currentDigits)).append(iDerivable).append(" :   ");
			List<GenerateError> errors = generateErrors.get((int)iDerivable);
			// OK when no generate error was recorded. With errors, the status is FALLBACK if
			// logStats still sent content for this id and ERROR otherwise, each word padded to one
			// fixed width.
			if (errors == null || errors.size() == 0)
				sb.append("OK                ");
			else if (derivablesWithContent.contains(iDerivable))
				sb.append("FALLBACK          ");
			else
				sb.append("ERROR             ");
			
			// add spacer between state and name
			int nameLengthDiff = maxLabelLength - derivables[iDerivable].getLabel(null).length();
			// nameLengthDiff is never negative, because maxLabelLength is the largest label
			// length.
			sb.append("'").append(derivables[iDerivable].getLabel(null)).append("'").append(TextUtilities.repeat(' ', nameLengthDiff));
			
			sb.append("             ");
			
			// get OID string
			sb.append("OID '").append(CGAUtilities.getOIDString(derivables[iDerivable])).append("'");
			
			// see if we have any generate errors
			if (errors != null)
			{
				sb.append("\n\t\tGenerate errors:");
				for (GenerateError err : errors)
					sb.append("\n\t\t\t").append(err.mStatus).append(": ").append(err.mMessage);
			}
			
			// see if we have any cga errors
			printErrors(sb, cgaErrors.get((int)iDerivable), "CGA Errors:");
			printErrors(sb, cgaWarnings.get((int)iDerivable), "CGA Warnings:");
			printErrors(sb, cgaInfos.get((int)iDerivable), "CGA Infos:");

			// next derivable
			iDerivable++;
		}
		
		return "Initial shapes:" + sb.toString();		
	}
	
	/**
	 * Copies a message list into a String array under errType; a missing list adds no key.
	 */
	private static void addErrorsToMap(Map<Object, Object> _map, List<String> errors, String errType)
	{
		if (errors == null)
			return;

		String[] errorsArray = new String[errors.size()];
		int i = 0;
		for (String err : errors)
			errorsArray[i++] = err;

		_map.put(errType, errorsArray);
	}

	/** Get log about derivable generation */
	protected Map<Object, Object> getDerivablePythonLog()
	{
		// Maps each derivable index to its details and stays empty when no derivables were saved.
		// Only the messages of generate errors are kept, not their statuses.
		Map<Object, Object> map = new HashMap<Object, Object>();

		if (derivables == null)
			return map;

		Integer iDerivable = 0;
		while(iDerivable < derivables.length)
		{
			Map<Object, Object> _map = new HashMap<Object, Object>();
			_map.put("id", iDerivable);
			_map.put("OID", CGAUtilities.getOIDString(derivables[iDerivable]));
			_map.put("Name", derivables[iDerivable].getLabel(null));

			List<GenerateError> errors = generateErrors.get((int)iDerivable);
			if (errors == null || errors.size() == 0)
				_map.put("Status", "OK");
			else
			{
				String[] errorsString = new String[errors.size()];
				int i = 0;
				for (GenerateError err : errors)
					errorsString[i++] = err.mMessage;
				
				_map.put("Generate Errors", errorsString);

				// As in the text log, content reported for this id turns an errored derivable into
				// FALLBACK.
				if (derivablesWithContent.contains(iDerivable))
					_map.put("Status", "FALLBACK");
				else
					_map.put("Status", "ERROR");
			}

			// add cga errors
			addErrorsToMap(_map, cgaErrors.get((int)iDerivable), "CGA Errors");
			addErrorsToMap(_map, cgaWarnings.get((int)iDerivable), "CGA Warnings");
			addErrorsToMap(_map, cgaInfos.get((int)iDerivable), "CGA Infos");

			map.put(iDerivable, _map);

			iDerivable++;
		}
		return map;
	}
	
	/** Show all asset errors */
	protected String getAssetErrorsStringLog()
	{
		// Empty when no asset reported anything. Each asset is followed by its messages, one per
		// line, in the set's order.
		StringBuilder sb = new StringBuilder();
		if (!assetErrors.isEmpty())
		{
			sb.append("Assets with errors/warnings/infos:\n");
			for (String assetURI : assetErrors.keySet())
			{
				sb.append("\t").append(assetURI).append(":\n");
				for (String error : assetErrors.get(assetURI))
					sb.append("\t\t").append(error).append("\n");
			}
		}
		
		return sb.toString();
	}
	
	/** Show all asset errors */
	protected Map<Object, Object> getAssetErrorsPythonLog()
	{
		// The entries go into a new map, but the message sets are the same objects stored by
		// assetError.
		Map<Object, Object> map = new HashMap<Object, Object>();

		Iterator<Entry<String, Set<String>>> it = assetErrors.entrySet().iterator();
		while (it.hasNext())
		{
			Entry<String, Set<String>> entry = it.next();
			map.put(entry.getKey(), entry.getValue());
		}

		return map;
	}
	
	
	/**
	 * Per-output record of the scene ids that reached the output and, by content type string, the
	 * data maps reported for it; mData stays null until the first logStats call for that output.
	 */
	protected class FileContents
	{
		public Set<Integer> mIsIndices = new HashSet<Integer>();
		public Map<String, ArrayList<Map<String, Object>>> mData;
	}
	
	
	/**
	 * The status and message from one generate callback.
	 */
	protected class GenerateError
	{
		public GenerateError(CEClient.Status status, String errorMsg)
		{
			mStatus = status;
			mMessage = errorMsg;
		}
		
		public CEClient.Status mStatus;
		public String mMessage;
	}
	
	
	/**
	 * Set only by putJobDetails; every callback and report builder returns early while it is
	 * false.
	 */
	protected boolean 											logActive;
	/**
	 * Saved from the job; the derivable sections use each array position as the scene id.
	 */
	protected IDerivable[] 										derivables;
	protected TreeMap<String, Object>							encoderOptions;
	protected Map<String, Set<String>>		 				    assetErrors = new HashMap<String, Set<String>>();
	protected Map<Integer, List<String>> 						cgaInfos = new HashMap<Integer, List<String>>();
	protected Map<Integer, List<String>> 						cgaWarnings = new HashMap<Integer, List<String>>();
	protected Map<Integer, List<String>> 						cgaErrors = new HashMap<Integer, List<String>>();
	protected Map<Integer, List<GenerateError>> 				generateErrors = new HashMap<Integer, List<GenerateError>>();
	/**
	 * Scene ids that logStats saw for any output.
	 */
	protected Set<Integer>										derivablesWithContent = new HashSet<Integer>();
	protected Map<String, FileContents>							reportedData;		
	/**
	 * Stays STATUS_OK unless putJobException replaces it.
	 */
	protected Throwable											exception = new CEClientException(CEClient.Status.STATUS_OK);
	protected Date												startDate;

	/**
	 * Milliseconds from System.currentTimeMillis; endTime stays -1 until the first report call.
	 */
	protected long 												startTime, endTime;
}
