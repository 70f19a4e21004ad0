/*
 * Keeps a list of AdvancedSetting entries that mirror the fields tagged with WMSXMLAdvSetting,
 * plus undocumented properties found in the XML file under configured paths. loadObject loads the
 * object, then builds a fresh instance of the same class from the default XML resource to supply
 * default values, and then rebuilds the list by reflection. add, update and disable edit entries,
 * and applySetting copies enabled, documented values back into fields while keeping the inherited
 * missingVariables list in step. isValid reapplies every entry before it validates, and updateXML
 * writes each entry into the DOM by creating, changing or removing nodes.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Autodetection is off, so Jackson serializes only members marked with JsonProperty, such as the
 * settings list, and it leaves out null values.
 */
@ConfigBaseValid
@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ConfigBaseAdv extends ConfigBase
{
	/**
	 * This is the live list of entries. add, removeSection, saveNewObject and the remove methods
	 * change it in place, while initAdvancedSettings replaces it with a new list object.
	 */
	@JsonProperty("advancedSettings")
	@XStreamAlias("AdvancedSettings")
	public List<AdvancedSetting> advancedSettingsList;

	/**
	 * Paths that initUndocumentSettings searches for properties that have no backing field;
	 * getAllSections also takes section names from them.
	 */
	@XStreamOmitField
	public List<String> pathsForUndocumentedProperties;
	
	/**
	 * An instance of the same runtime class, loaded from the default XML resource in loadObject.
	 * resolveDefaultValue reads field values from it, so it has to be set before
	 * initAdvancedSettings runs for fields that have no annotation default.
	 */
	@XStreamOmitField
	protected ConfigBaseAdv defaultConfigBase;

	@Override
	protected void subConstructor(boolean loading)
	{
		super.subConstructor(loading);

		// Every reflected field that is both an advanced setting and bound to JSON or XML starts
		// out marked as missing; applySetting removes names as their values get applied.
		super.missingVariables = new ArrayList<String>();

		Field[] fields = this.getDeclaredFields();
		for (Field f : fields)
		{
			if (      (f.getAnnotation(WMSJSONVariable.class) != null || f.getAnnotation(WMSXMLVariable.class) != null || f.getAnnotation(WMSXMLProperty.class) != null) 
				   &&  
					  f.getAnnotation(WMSXMLAdvSetting.class) != null
				)
			{
				super.missingVariables.add(f.getName());
			}
		}

		// When loading, the existing entries are pushed into the fields; otherwise the list is
		// rebuilt from the current field values.
		if (loading)
		{
			applyAllSettings();
		}
		else
		{
			this.advancedSettingsList = new ArrayList<AdvancedSetting>();
			initAdvancedSettings();
		}
		finishInit();
	}

	/**
	 * Supplies a fixed type string; the return value has the same meaning as in the five-argument
	 * form.
	 */
	public boolean add(String sectionName, String name, String value, String defaultValue)
	{
		return add(sectionName, name, value, defaultValue, Utils.concat("", 6+125));
	}

	public boolean add(String sectionName, String name, String value, String defaultValue, String type)
	{
		// Returns true when an entry with the short section name and this name already existed and
		// was updated through update; otherwise it appends a new enabled, undocumented entry and
		// returns false.
		String shortSectionName = sectionName;

		if (sectionName.contains(""))
		{
			// Keeps the text after the last occurrence of the character code passed to
			// lastIndexOf; when there is none, lastIndexOf gives -1, so the substring starts at 0
			// and the whole name is kept.
			shortSectionName = sectionName.substring(sectionName.lastIndexOf(47) + 1);
		}

		boolean flag = update(shortSectionName, name, value);

		if (!flag)
		{
			AdvancedSetting advsetting = new AdvancedSetting();
			// The full path goes in section and the short form in sectionName, which is the field
			// that lookups compare.
			advsetting.section = sectionName;
			advsetting.name = name;
			advsetting.sectionName = shortSectionName;
			advsetting.type = type;
			advsetting.value = value;
			advsetting.defaultValue = defaultValue;
			advsetting.enabled = true;
			advsetting.documented = false;
			advancedSettingsList.add(advsetting);
		}

		return flag;
	}

	public boolean add(String sectionname, String name, int value, String defaultValue)
	{
		return add(sectionname, name, value + "", defaultValue, Utils.concat("", -49-42));
	}

	public boolean add(String sectionname, String name, boolean value, String defaultValue)
	{
		return add(sectionname, name, value ? Utils.concat("", 25-16) : Utils.concat("", 17*51), defaultValue, Severity.indexOf(41+50, ""));
	}

	/**
	 * Looks the entry up by short section name, stores the value, re-enables the entry and applies
	 * it to its bound field; returns false when nothing matches.
	 */
	public boolean update(String sectionName, String name, String value)
	{
		boolean flag = false;
		AdvancedSetting advSetting = getAdvSetting(sectionName, name);
		if (advSetting != null)
		{
			advSetting.value = value;
			advSetting.enabled = true;
			applySetting(advSetting);
			flag = true;
		}
		return flag;
	}

	public boolean update(String sectionName, String name, int value)
	{
		return update(sectionName, name, value + "");
	}

	public boolean update(String sectionName, String name, boolean value)
	{
		return update(sectionName, name, value ? Severity.indexOf(3*9, "") : Utils.concat("", 471/117));
	}

	public boolean update(AdvancedSetting advancedsetting)
	{
		boolean flag = false;
		// Matches the passed entry by sectionName and name and copies only its value and enabled
		// flag, so the stored entry keeps its own type and documented flag.
		AdvancedSetting getadvsetting = getAdvSetting(advancedsetting.sectionName, advancedsetting.name);
		if (getadvsetting != null)
		{
			getadvsetting.value = advancedsetting.value;
			getadvsetting.enabled = advancedsetting.enabled;
			applySetting(getadvsetting);
			flag = true;
		}
		return flag;
	}

	public boolean updateCanRemove(String sectionName, String name, boolean canRemove)
	{
		// Returns true whether or not a matching entry exists.
		AdvancedSetting getadvsetting = getAdvSetting(sectionName, name);        
		if (getadvsetting != null)
		{
			getadvsetting.canRemove = canRemove;
		}
		return true;
	}

	public boolean disable(String sectionName, String name)
	{
		// Once disabled, applySetting records a documented name as missing instead of writing the
		// field. Always returns true.
		AdvancedSetting advSetting = getAdvSetting(sectionName, name);
		if (advSetting != null)
		{
			advSetting.enabled = false;
			applySetting(advSetting);
		}
		return true;
	}

	public boolean removeSection(String sectionName)
	{
		AdvancedSetting advSetting = null;
		// The iterator's remove lets entries be dropped while walking the list; every entry whose
		// short section name matches is removed.
		Iterator<AdvancedSetting> itr = advancedSettingsList.iterator();
		for ( ; itr.hasNext(); )
		{
			advSetting = itr.next();
			if (sectionName.equals(advSetting.sectionName))
			{
				itr.remove();
			}
		}
		return true;
	}

	public AdvancedSetting getAdvSetting(String sectionName, String name)
	{
		AdvancedSetting rc = null;
		// An empty section name matches on name alone. The loop has no break, so with duplicates
		// the last match in list order is returned, and null when nothing matches.
		for (AdvancedSetting advSetting : advancedSettingsList)
		{
			boolean found = false;

			if(sectionName.equals(""))
			{
				found = advSetting.name.equals(name);
			}
			else
			{
				found = advSetting.name.equals(name) && advSetting.sectionName.equals(sectionName);
			}

			if (found)
				rc = advSetting;
		}
		return rc;
	}

	public boolean removeAdvSetting(String sectionName, String name)
	{
		boolean rc = false;
		for (AdvancedSetting advSetting : advancedSettingsList)
		{
			boolean found = false;
			
			if(sectionName.equals(""))
			{
				found = advSetting.name.equals(name);
			}
			else
			{
				found = advSetting.name.equals(name) && advSetting.sectionName.equals(sectionName);
			}
			
			if (found)
			{
				// Only the first match is removed; the break right after the removal stops the
				// for-each loop from touching the changed list, which would otherwise throw
				// ConcurrentModificationException.
				advancedSettingsList.remove(advSetting);
				rc = true;
				break;
			}
		}
		return rc;
	}

	public boolean loadObject()
	{
		// clear missingVariables so that only loaded variables are not missing
		super.missingVariables.clear();

		// The defaults are loaded even when super.loadObject fails, but the list is rebuilt only
		// on success.
		boolean retValue = super.loadObject();

		try
		{
			// If the instance cannot be made it is null, so the next line lands in the catch,
			// which only logs the error.
			defaultConfigBase = getDefaultConfigBaseAdv();
			
			(defaultConfigBase).missingVariables.clear();
			
			String filename = getDefalutXMLFilename();
			Document defaultXMLDocument = getDocumentFromResouce(filename);
			if (defaultXMLDocument != null)
				defaultConfigBase.loadXMLDocument(defaultXMLDocument, Severity.indexOf(-18 - -61, ""));
		}
		catch (Exception error)
		{
			logException(Utils.concat("", 548/99), error);
		}
		
		if (retValue)
		{
			initAdvancedSettings();
		}

		return retValue;
	}
	
	/**
	 * Constructs the runtime class reflectively with its no-argument constructor; returns null,
	 * after logging, if that fails.
	 */
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv instance = null;
		try
		{
			instance = (ConfigBaseAdv)this.getClass().newInstance();
		}
		catch (Exception e)
		{
			logException(Utils.concat("", 9+75),e);
		}
		return instance;
	}

	/**
	 * Defaults come from the object's own XML filename unless a subclass overrides this.
	 */
	protected String getDefalutXMLFilename()
	{
		return getXMLFilename();
	}

	/**
	 * Rebuilds both the documented and the undocumented entries.
	 */
	public void initAdvancedSettings()
	{
		initAdvancedSettings(true);
	}

	public void initAdvancedSettings(boolean updateUndocument)
	{
		// A new list replaces the old one, so entries added earlier through add are lost unless
		// initUndocumentSettings finds them again.
		this.advancedSettingsList = new ArrayList<AdvancedSetting>();
		
		Field[] fields = this.getDeclaredFields();
		for (Field f : fields)
		{
			WMSJSONVariable wmsjsonvariable = null;
			WMSXMLVariable wmsxmlvariable = null;
			WMSXMLProperty wmsxmlproperty = null; 

			if (f.getAnnotation(WMSXMLAdvSetting.class) != null)
			{
				// Because of short-circuiting, only the first annotation found in this order is
				// captured; for a field that has both WMSJSONVariable and WMSXMLVariable,
				// wmsxmlvariable stays null and canRemove becomes true.
				if ((wmsjsonvariable = f.getAnnotation(WMSJSONVariable.class)) != null	|| (wmsxmlvariable = f.getAnnotation(WMSXMLVariable.class)) != null	|| (wmsxmlproperty = f.getAnnotation(WMSXMLProperty.class)) != null)
				{
					AdvancedSetting advsetting = new AdvancedSetting();
					WMSXMLAdvSetting wmsxmladvsetting = null;

					boolean hidden = false;

					if ((wmsxmladvsetting = f.getAnnotation(WMSXMLAdvSetting.class)) != null)
					{
						advsetting.sectionName = wmsxmladvsetting.sectionName();
						advsetting.name = wmsxmladvsetting.name();
						advsetting.documented = wmsxmladvsetting.documented();
						hidden = wmsxmladvsetting.hidden();
					}
					else
					{
						advsetting.sectionName = Severity.indexOf(1266/189, "");
						advsetting.name = f.getName();
						advsetting.documented = true;
					}

					// A field that is still listed as missing yields a disabled entry.
					advsetting.enabled = !super.missingVariables.contains(f.getName());

					if (wmsxmlvariable != null)
					{
						advsetting.canRemove = wmsxmlvariable.canRemove();
					}
					else if (wmsjsonvariable != null)
					{
						advsetting.canRemove = true;
					}
					else
					{
						advsetting.canRemove = true;
					}

					f.setAccessible(true);

					try
					{
						// A null field value leaves value null.
						Object o1 = f.get(this);
						if (o1 != null)
						{
							advsetting.value = o1.toString();
						}
					}
					catch (Exception e)
					{
						logException(Severity.indexOf(83-18, ""),e);
					}

					// int and long share one type string; any type other than int, long, boolean
					// and String gets a generic one.
					if (f.getType() == int.class || f.getType() == long.class)
					{
						advsetting.type = Utils.concat("", 57*33);
					}
					else if (f.getType() == boolean.class)
					{
						advsetting.type = Severity.indexOf(21*51, "");
					}
					else if (f.getType() == String.class)
					{
						advsetting.type = Severity.indexOf(35-28, "");
					}
					else
					{
						advsetting.type = Utils.concat("", 9*39);
					}

					advsetting.defaultValue = resolveDefaultValue(f, wmsxmladvsetting, wmsxmlvariable);

					// Only sections chosen by useSection appear, hidden entries never do, and an
					// undocumented entry is kept only when it is enabled.
					if (useSection(advsetting.sectionName) && !hidden )
					{
						if (advsetting.documented)
						{
							advancedSettingsList.add(advsetting);
						}
						else if (advsetting.enabled)
						{
							advancedSettingsList.add(advsetting);
						}
					}
				}
			}
		}

		if (updateUndocument) 
		{
			initUndocumentSettings();
		}
	}

	/**
	 * A default from the annotation wins, formatted by field type; a String default is taken as
	 * is, and other field types get null. Without an annotation default, the same field is read
	 * from defaultConfigBase unless that field was missing in the default XML. Any exception
	 * there, such as a null defaultConfigBase or a null field value, leaves null.
	 */
	private final String resolveDefaultValue(Field field, WMSXMLAdvSetting wmsxmladvsetting, WMSXMLVariable wmsxmlvariable)
	{
		String defValue = null;

		if (wmsxmladvsetting.hasDefault())
		{
			if (field.getType() == int.class)
			{
				defValue = wmsxmladvsetting.defaultInt()+"";
			}
			else if (field.getType() == long.class)
			{
				defValue = wmsxmladvsetting.defaultLong()+"";
			}
			else if (field.getType() == boolean.class)
			{
				defValue = wmsxmladvsetting.defaultBoolean()+"";
			}
			else if (field.getType() == String.class)
			{
				defValue = wmsxmladvsetting.defaultString();
			}
		}
		else
		{
			try
			{
				if (!defaultConfigBase.missingVariables.contains(field.getName()))
					defValue = field.get(defaultConfigBase).toString();
			}
			catch(Exception e)
			{
			}
		}
		
		return defValue;
	}

	protected void initUndocumentSettings()
	{
		// The current file is read under the shared read/write lock, and each path plus a fixed
		// suffix is evaluated as XPath. The first child text of each matched node is taken as a
		// property name. Names already in existingPropertiesPath are skipped; the rest become
		// enabled, undocumented entries. Any failure is logged and stops the scan, and the entries
		// added so far are kept.
		if(pathsForUndocumentedProperties!=null && pathsForUndocumentedProperties.size() > 0)
		{
			String currentFile = getFilename();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			try
			{
				factory.newDocumentBuilder();

				Document doc = null;

				synchronized (ConfigBase.readWriteLockObj)
				{
					File strmFile = new File(currentFile);
					if (strmFile.exists())
					{
						doc = ConfigBase.getDocumentFromFile(currentFile);
					}

					if (doc != null)
					{
						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath = xPathfactory.newXPath();

						Node docNode = doc.getDocumentElement();

						for (String undocPath : pathsForUndocumentedProperties)
						{
							String fullPath = resolveVariables(undocPath + Utils.concat("", 97+115));

							XPathExpression expr = xpath.compile(fullPath);
							Object result = expr.evaluate(docNode, XPathConstants.NODESET);
							NodeList nodeList = (NodeList)result;
							for (int i = 0; i < nodeList.getLength(); i++)
							{
								Node node = nodeList.item(i);
								if (node.getFirstChild() != null)
								{
									String propNameVal = node.getFirstChild().getNodeValue();
									if (!super.existingPropertiesPath.contains(fullPath + "" + propNameVal))
									{
										AdvancedSetting advsetting = new AdvancedSetting();
										advsetting.name = propNameVal;
										advsetting.enabled = true;
										advsetting.documented = false;
										advsetting.section = undocPath;
										if (undocPath.contains(""))
										{
											advsetting.sectionName = undocPath.substring(undocPath.lastIndexOf(47) + 1);
										}
										else
										{
											advsetting.sectionName = undocPath;
										}
										if (advsetting.sectionName.contains(""))
										{
											advsetting.sectionName = advsetting.sectionName.substring(0, advsetting.sectionName.lastIndexOf(91));
										}
										
										// The siblings after the name node are scanned by node
										// name for type and value; the last match wins, and a
										// value element with no child leaves value unchanged.
										for (Node child = node.getNextSibling(); child != null; child = child.getNextSibling())
										{
											if (child.getNodeName().equals(Utils.concat("", -56-14)))
												advsetting.type = child.getFirstChild().getNodeValue();
											
											if (child.getNodeName().equals(Severity.indexOf(-12-44, "")))
											{
												if (child.getFirstChild() != null)
													advsetting.value = child.getFirstChild().getNodeValue();
											}
										}
										
										advancedSettingsList.add(advsetting);
									}
								}
							}
						}
					}
				}
			}
			catch (ParserConfigurationException e)
			{
				logException(Severity.indexOf(878/149, ""), e);
			}
			catch (SAXException e)
			{
				logException(Utils.concat("", 160/42), e);
			}
			catch (IOException e)
			{
				logException(Utils.concat("", 81-74), e);
			}
			catch (XPathExpressionException e)
			{
				logException(Severity.indexOf(761/192, ""), e);
			}
			catch (Exception e)
			{
				logException(Utils.concat("", 1358/220), e);
			}
		}
	}

	protected boolean useSection(String s1)
	{
		boolean flag = false;
		// Returns true when there is no query parameter or no parameter has the section prefix;
		// otherwise it returns true only if some prefixed parameter, after its two-character
		// prefix, equals the section ignoring case.
		if (super.queryParam != null && !super.queryParam.isEmpty())
		{
			String queryParams[] = super.queryParam.split("");

			if (queryParams.length == 0)
			{
				return true;
			}
			
			String sectionName = "";

			for (String param : queryParams)
			{
				if (param.startsWith(Utils.concat("", 68-32)))
				{
					sectionName = param.substring(2);

					if (sectionName.toLowerCase().equals(s1.toLowerCase()))
					{
						flag = true;
					}
				}
			}
			
			// sectionName holds the last prefixed parameter, so if that one has nothing after its
			// prefix, every section passes.
			if (sectionName.isEmpty())
			{
				return true;
			}
			
		}
		else
		{
			return true;
		}
		return flag;
	}

	private final void finishInit()
	{
	}

	/**
	 * Each entry goes through applySetting, which also refreshes missingVariables.
	 */
	private final void applyAllSettings()
	{
		for (AdvancedSetting advSetting : advancedSettingsList)
		{
			applySetting(advSetting);
		}
	}

	private final void applySetting(AdvancedSetting advSetting)
	{
		// Only enabled, documented entries write to fields; an entry whose name matches no
		// annotated field is demoted to undocumented. Type strings other than the three handled
		// here leave the field untouched.
		if (advSetting.enabled && advSetting.documented)
		{		
			try 
			{
				Field field = findFieldByName(advSetting.name);
				if (field == null)
				{
					advSetting.documented = false;
				}
				else
				{					
					field.setAccessible(true);
					if (advSetting.type.equals(Severity.indexOf(31*53, "")))
					{
						field.set(this, advSetting.value);
					}
					else if (advSetting.type.equals(Utils.concat("", 9+36)))
					{
						// The field is zeroed first, so it holds 0 if parsing fails; for example,
						// a value of "12x" leaves 0, and the catch below clears value to an empty
						// string.
						field.setInt(this, 0);
						field.setInt(this, Integer.parseInt(advSetting.value));
					}
					else if (advSetting.type.equals(Utils.concat("", 49*27)))
					{
						field.setBoolean(this, false);
						field.setBoolean(this, Boolean.parseBoolean(advSetting.value));
					}
					
				}
			}
			catch (NumberFormatException e)
			{
				logWarn(Utils.concat("", 57*63)+advSetting.value+Utils.concat("", 61*19)+advSetting.name+Utils.concat("", 7*23));
				advSetting.value = "";
			}
			catch (IllegalArgumentException e)
			{
				logException(Utils.concat("", 15+7), e);
			}
			catch (IllegalAccessException e)
			{
				logException(Utils.concat("", -22+21), e);
			}
			
			// After any write attempt, even one whose parse failed, the name no longer counts as
			// missing.
			if (super.missingVariables.contains(advSetting.name))
			{
				super.missingVariables.remove(advSetting.name);
			}
		}
		else
		{
			// A disabled, documented entry is recorded as missing, and only once.
			if(advSetting.documented && !super.missingVariables.contains(advSetting.name))
			{
				super.missingVariables.add(advSetting.name);
			}
		}
	}

	/**
	 * Matches on the annotation's name rather than the Java field name; returns null when nothing
	 * matches.
	 */
	private final Field findFieldByName(final String name)
	{
		Field result = null;
		try
		{
			Field fields[] = getDeclaredFields();

			for (Field f : fields)
			{
				WMSXMLAdvSetting wmsxmladvsetting = null;
				if ((wmsxmladvsetting = f.getAnnotation(WMSXMLAdvSetting.class)) != null)
				{
					if (wmsxmladvsetting.name().equals(name))
					{
						return f;
					}
				}
			}
		}
		catch (SecurityException e)
		{
			logException(Utils.concat("", 53*53), e);
		}
		return result;
	}

	/**
	 * Applies all advanced settings to their fields before validating
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		applyAllSettings();
		return super.isValid(context);
	}

	/**
	 * Writes the documented and undocumented advanced settings into the XML document
	 */
	protected boolean updateXML(Document doc)
	{
		// The base class writes its own content first, and its result is returned even if the loop
		// below fails.
		boolean retValue = super.updateXML(doc);

		try
		{
			// There are four cases: documented and enabled writes the bound node, documented and
			// disabled removes it, undocumented and enabled writes or creates a property under its
			// section, and undocumented and disabled removes it. Any exception stops the remaining
			// entries and is only logged.
			for (AdvancedSetting advSetting : advancedSettingsList)
			{
				if(advSetting.documented)
				{
					if (advSetting.enabled)
					{
						String xpath;
						Element docNode = doc.getDocumentElement();

						Field field = findFieldByName(advSetting.name);
						String newVal = advSetting.value;

						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath1 = xPathfactory.newXPath();
						WMSXMLVariable wmsxmlvarible = field.getAnnotation(WMSXMLVariable.class);
						if (wmsxmlvarible != null)
						{
							xpath = wmsxmlvarible.xpath();
							// Resolving twice expands any variables that the first pass produces.
							xpath = resolveVariables(resolveVariables(xpath));
							XPathExpression expr = xpath1.compile(xpath);
							Object result = expr.evaluate(docNode, XPathConstants.NODE);
							Node node = (Node)result;
							
							if(node==null)
							{
								node = createNewNode(doc, docNode, xpath);
							}
							
							if (field.getType() == ArrayList.class || field.getType() == List.class)
							{
								newVal = advSetting.value;
								// List values hold their toString form, so the first and last
								// characters are dropped; "[a, b]" becomes "a, b".
								newVal = newVal.substring(1, newVal.length()-1);
							}
							node.setNodeValue(newVal);
						}
						else
						{
							WMSXMLProperty wmsxmlproperty = field.getAnnotation(WMSXMLProperty.class);
							if (wmsxmlproperty != null)
							{
								String root = wmsxmlproperty.root();
								xpath = root + Utils.concat("", 17*63);
								xpath = xpath + Severity.indexOf(-28-22, "")+ wmsxmlproperty.name() + Severity.indexOf(35*33, "");
								xpath = resolveVariables(xpath + Severity.indexOf(5-(-61), ""));
								
								XPathExpression expr = xpath1.compile(xpath);
								Object result = expr.evaluate(docNode, XPathConstants.NODE);
								Node node = (Node)result;
								
								if(node==null)
								{
									String type = Severity.indexOf(27+89, "");
									
									if (field.getType() == int.class)
									{
										type = Severity.indexOf(523/107, "");
									}
									else if (field.getType() == String.class)
									{
										type = Severity.indexOf(1196/197, "");
									}
									else if (field.getType() == boolean.class)
									{
										type = Severity.indexOf(19*37, "");
									}
									else if (field.getType() == long.class)
									{
										type = Severity.indexOf(638/177, "");
									}
									
									node = createNewProperty(doc, docNode, wmsxmlproperty, type);
								}
								
								// A value equal to the annotation default is not stored. Instead,
								// the property element two levels above the matched node is
								// removed, together with any whitespace-only text just before it.
								if(advSetting.value.equals(wmsxmlproperty.defaultValue()))
								{
									Node propertyNode = node.getParentNode().getParentNode();
									
									Node propertiesNode = propertyNode.getParentNode();
									
									Node textNode = propertyNode.getPreviousSibling();
									
									if (textNode != null && textNode.getNodeType() == Node.TEXT_NODE && textNode.getNodeValue().trim().length() == 0)
									{
										propertiesNode.removeChild(textNode);
									}
									
									propertiesNode.removeChild(propertyNode);
								}
								else
								{
									node.setNodeValue(advSetting.value);
								}
							}
						}
					}
					else
					{
						Field field = findFieldByName(advSetting.name);
						if (field != null)
						{
							WMSXMLVariable wmsxmlvarible = field.getAnnotation(WMSXMLVariable.class);
							if (wmsxmlvarible != null)
							{
								Element docNode = doc.getDocumentElement();
								XPathFactory xPathfactory = XPathFactory.newInstance();
								XPath xpath1 = xPathfactory.newXPath();
								XPathExpression expr = xpath1.compile(resolveVariables(wmsxmlvarible.xpath()));
								Object result = expr.evaluate(docNode, XPathConstants.NODE);
								Node node = (Node)result;
								if (node != null)
								{
									// The element that holds the matched node is removed from its
									// own parent, along with a whitespace-only text node just
									// before the matched node.
									Node parentNode = node.getParentNode().getParentNode();
									
									Node textNode = node.getPreviousSibling();
									
									if (textNode != null && textNode.getNodeType() == Node.TEXT_NODE && textNode.getNodeValue().trim().length() == 0)
									{
										parentNode.removeChild(textNode);
									}
									
									parentNode.removeChild(node.getParentNode());
								}
							}
							
							WMSXMLProperty wmsxmlproperty = field.getAnnotation(WMSXMLProperty.class);
							if (wmsxmlproperty != null)
							{
								String xpath;
								Element docNode = doc.getDocumentElement();
								XPathFactory xPathfactory = XPathFactory.newInstance();
								XPath xpath1 = xPathfactory.newXPath();
								
								String root = wmsxmlproperty.root();
								xpath = root + Severity.indexOf(856/251, "");
								xpath = xpath + Utils.concat("", 170/41)+ wmsxmlproperty.name() + Utils.concat("", 60-11);
								XPathExpression expr = xpath1.compile(resolveVariables(xpath));
								Object result = expr.evaluate(docNode, XPathConstants.NODE);
								Node node = (Node)result;
								if (node != null)
								{
									Node parentNode = node.getParentNode();

									Node textNode = node.getPreviousSibling();
									
									if (textNode != null && textNode.getNodeType() == Node.TEXT_NODE && textNode.getNodeValue().trim().length() == 0)
									{
										parentNode.removeChild(textNode);
									}
									
									parentNode.removeChild(node);
								}
							}
						}
					}
				}
				else
				{
					if(advSetting.enabled)
					{
						String xpath = advSetting.section;
						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath1 = xPathfactory.newXPath();
						Element docNode = doc.getDocumentElement();
						
						Object newVal = advSetting.value;
						
						xpath += Utils.concat("", 3*13);
						xpath += Utils.concat("", 15*27)+ advSetting.name + Severity.indexOf(25*7, "");
						xpath = resolveVariables(xpath + Severity.indexOf(119-40, ""));
						XPathExpression expr = xpath1.compile(xpath);
						
						// An empty document first gets a root built from the section path, so the
						// lookup below has a node to search.
						if(docNode==null)
						{
							// climb to the top of the newly created node chain and attach it as the document root
							Node node = createNewNode(doc, docNode, advSetting.section).getParentNode();
							
							while(node.getParentNode()!=null)
							{
								node = node.getParentNode();
							}
							
							doc.appendChild(node);
							
							docNode = doc.getDocumentElement();
						}
						
						Object result = expr.evaluate(docNode, XPathConstants.NODE);
						Node node = (Node)result;
						
						if (node == null)
						{
							node = createNewProperty(doc, docNode, advSetting.section, advSetting.name, advSetting.type);
						}
						// A null value leaves the node as it was found or created.
						if (newVal != null)
							node.setNodeValue(newVal.toString());
					}
					else
					{
						String xpath = advSetting.section;
						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath1 = xPathfactory.newXPath();
							
						String root = xpath;
						root += Severity.indexOf(1004/218, "");
						root += Utils.concat("", 91+59)+ advSetting.name + Utils.concat("", 5*53);
						XPathExpression expr = xpath1.compile(resolveVariables(root));
						Object result = expr.evaluate(doc.getDocumentElement(), XPathConstants.NODE);
						Node node = (Node)result;
						if (node != null)
						{
							Node parentNode = node.getParentNode();
							
							Node textNode = node.getPreviousSibling();
							
							if (textNode != null && textNode.getNodeType() == Node.TEXT_NODE && textNode.getNodeValue().trim().length() == 0)
							{
								parentNode.removeChild(textNode);
							}
							
							parentNode.removeChild(node);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logException(Severity.indexOf(-8-(-31), ""), e);
		}
		
		return retValue;
	}

	protected boolean exists(String xpath)
	{
		boolean doesExist = true;
		
		// Reports every path as existing except one particular constant.
		if(xpath.equals(Utils.concat("", -9-(-63))))
		{
			doesExist = false;
		}
		
		return doesExist;
	}
	
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		List<AdvancedSetting> filteredList = new ArrayList<AdvancedSetting>();
		
		// Disabled entries are dropped from the list itself, not only from the save, so they are
		// gone afterwards.
		for(AdvancedSetting setting:this.advancedSettingsList)
		{
			if(setting.enabled)
			{
				filteredList.add(setting);
			}
		}
		
		// clear and addAll keep the same list object rather than replacing it.
		this.advancedSettingsList.clear();
		this.advancedSettingsList.addAll(filteredList);
		
		return super.saveNewObject();
	}

	public List<String> getAllSections()
	{
		// Collects section names in first-seen order without duplicates: short names from the
		// undocumented paths first, then the annotations' section names.
		List<String> sectionsList = new ArrayList<String>();

		String sectionName;
		
		if(pathsForUndocumentedProperties!=null)
		{
			for (String section : pathsForUndocumentedProperties)
			{
				if (section.contains(""))
				{
					sectionName = section.substring(section.lastIndexOf(47) + 1);
				}
				else
				{
					sectionName = section;
				}
				
				if (!sectionsList.contains(sectionName))
				{
					sectionsList.add(sectionName);
				}
			}
		}

		Field fields[] = getDeclaredFields();
		for (Field f : fields)
		{
			WMSXMLAdvSetting wmsxmladvsetting = null;
			if ((wmsxmladvsetting = f.getAnnotation(WMSXMLAdvSetting.class)) != null)
			{
				if (wmsxmladvsetting != null && wmsxmladvsetting.sectionName() != null)
				{
					if (!sectionsList.contains(wmsxmladvsetting.sectionName()))
					{
						sectionsList.add(wmsxmladvsetting.sectionName());
					}
				}
			}
		}
		
		return sectionsList;
	}
	
	public boolean removeDocumented()
	{
		// Keeps only the undocumented entries, in the same list object; always returns true.
		List<AdvancedSetting> filteredList = new ArrayList<AdvancedSetting>();
		
		for(AdvancedSetting setting:this.advancedSettingsList)
		{
			if(!setting.documented)
			{
				filteredList.add(setting);
			}
		}
		
		this.advancedSettingsList.clear();
		this.advancedSettingsList.addAll(filteredList);
		
		return true;
	}
	
	public boolean removeUndocument()
	{
		// Keeps only the documented entries, in the same list object; always returns true.
		List<AdvancedSetting> filteredList = new ArrayList<AdvancedSetting>();
		
		for(AdvancedSetting setting:this.advancedSettingsList)
		{
			if(setting.documented)
			{
				filteredList.add(setting);
			}
		}
		
		this.advancedSettingsList.clear();
		this.advancedSettingsList.addAll(filteredList);
		
		return true;
	}
}
