/*
 * Builds the list of VOD timed-text providers for one media reader and chooses which provider
 * serves each caption language. initializeTimedTextProviders filters in three stages. First, names
 * from the application's provider list are looked up in the vhost configuration and built when the
 * subclass's shouldCreateTimedTextProvider agrees. Next, only providers that support the interface
 * given to init are kept, and then only those whose canProvideTimedText returns true. The result
 * replaces the providers field, so init must run first to set ctx, mediaReader and
 * supportedInterface. determineCaptionLanguages then maps language IDs to providers, taken from
 * the request or from captionDefaultLanguages and capped at maximumLanguagesSupported.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	/**
	 * Logger category for most log calls here; the exception warning in findAvailableProviders
	 * logs under ApplicationInstance instead.
	 */
	private static final Class<VODTimedTextDelegateBase> logClass = VODTimedTextDelegateBase.class;
	
	/**
	 * Set by init; findAvailableProviders treats a null ctx as having no providers, and getContext
	 * turns it into an empty log prefix.
	 */
	protected TimedTextMediaReaderContext ctx;
	protected IMediaReader mediaReader;
	/**
	 * Starts as an empty list so the lookup methods work before initialization;
	 * setTimedTextProviders replaces the list object rather than changing it in place.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	/**
	 * An empty string means no defaults, so determineCaptionLanguages takes each provider's first
	 * language; a null value makes that method return an empty map when the request names no
	 * languages.
	 */
	protected String captionDefaultLanguages = "";
	/**
	 * Upper bound on the size of the map from either selection path; with the default of 1 only a
	 * single language is chosen.
	 */
	protected int maximumLanguagesSupported = 1;
	
	/**
	 * When set, determineCaptionLanguages and selectProvidersByLanguage log each selection
	 * decision.
	 */
	protected boolean debugLanguageSelection = false;
	/**
	 * When set, each stage of initializeTimedTextProviders logs the providers it kept.
	 */
	protected boolean debugProviderDetermination = false;
	
	/**
	 * Interface that a provider must report through supportsInterface to pass
	 * findProvidersThatSupportInterface.
	 */
	protected Class<?> supportedInterface = null;
	
	public VODTimedTextDelegateBase()
	{
		
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> vodTimedTextInterface)
	{
		this.mediaReader = mediaReader;
		this.ctx = ctx;
		
		// A null argument keeps the current value, which stays null unless a subclass has set it.
		if (vodTimedTextInterface != null)
		{
			this.supportedInterface = vodTimedTextInterface;
		}
	}
	
	/**
	 * Each stage runs only when the previous one produced providers; otherwise an empty list is
	 * installed, so earlier providers are dropped rather than kept.
	 */
	@Override
	public void initializeTimedTextProviders()
	{
		// Local list that shadows the field; it is only published through setTimedTextProviders.
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();		
		List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
	
		if (availableProviders != null && !availableProviders.isEmpty())
		{
			List<IVODTimedTextProvider> subList = findProvidersThatSupportInterface(availableProviders);
			if (subList != null && !subList.isEmpty())
			{
				providers = narrowAndOrderProviders(subList);
			}
		}
				
		setTimedTextProviders(providers);
	}	
	
	/**
	 * Returns providers in the order their names appear in the application's list. Any exception
	 * is logged as a warning, and the providers built before it are still returned.
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		
		try
		{
			IVHost vhost = null;
			TimedTextProviderConfiguration cfg = null;
			
			// With no application instance, an empty provider list or no vhost, the method returns
			// an empty list.
			if (ctx != null && ctx.appInstance != null)
			{
				String list = ctx.appInstance.getVODTimedTextProviderList();
				if (list != null && list.length() > 0)
				{
					vhost = ctx.appInstance.getVHost();
					if (vhost != null)
					{
						cfg = vhost.getTimedTextProviderConfig();
						
						list = list.replace("", "");
						list = list.replace("", "");
						
						// Names are trimmed, and entries that are blank after trimming are
						// skipped.
						String[] providerList = list.split(Base64.concat(7 * 43, ""));
						if (providerList != null && providerList.length > 0)
						{
							for (int x = 0; x < providerList.length; x++)
							{
								String providerName = providerList[x].trim();
								
								if (providerName.length() > 0)
								{
									// A name with no definition in the vhost configuration is
									// skipped without logging.
									VODTimedTextProviderItem itemDef = cfg.getVODTimedTextProviderDef(providerName);
									if (itemDef != null)
									{
										// Subclass hook that decides whether a configured provider
										// applies to this delegate.
										if (shouldCreateTimedTextProvider(providerName, itemDef))
										{
											//instantiate and store provider
											IVODTimedTextProvider timedTextProvider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, itemDef);
											// The factory may return null, which leaves that name
											// out.
											if (timedTextProvider != null)
											{
												providers.add(timedTextProvider);
											}
										}
									}
								}
							}
						}
					}
				}
			}							
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.insert("", 112 - 4), ex);
		}
		
		if (debugProviderDetermination)
		{
			if (providers.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(767 / 197, ""), JSON.insert("", -10 - 16), getContext()));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 887 / 169), Base64.concat(5 + 77, ""), getContext(), describeProviders(providers)));
			}
		}
		
		return providers;
	}
	
	protected String getContext()
	{
		if (ctx != null && ctx.stream != null)
		{
			return ctx.stream.getContextStr();
		}
		
		return "";
	}
	
	/**
	 * Keeps the input order. For example, from providers A, B and C where only B supports the
	 * interface, the result is [B].
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providers)
	{
		List<IVODTimedTextProvider> supportedProviders = new ArrayList<IVODTimedTextProvider>();
		
		for (IVODTimedTextProvider provider: providers)
		{
			if (provider.supportsInterface(supportedInterface))
			{
				supportedProviders.add(provider);
			}
		}
		
		if (debugProviderDetermination)
		{
			if (supportedProviders.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(694 / 191, ""), JSON.insert("", 83 + 105), getContext(), supportedInterface.getName()));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 77 + 57), Base64.concat(43 * 31, ""), getContext(), supportedInterface.getName(), describeProviders(supportedProviders)));
			}
		}
		
		return supportedProviders;
	}
	
	/**
	 * Only filters and keeps the input order, dropping providers whose canProvideTimedText returns
	 * false.
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providers)
	{
		List<IVODTimedTextProvider> candidateProviders = new ArrayList<IVODTimedTextProvider>();

		for (IVODTimedTextProvider provider: providers)
		{
			if (provider.canProvideTimedText())
			{
				candidateProviders.add(provider);
			}
		}
				
		if (debugProviderDetermination)
		{
			if (candidateProviders.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(549 / 130, ""), JSON.insert("", 37 * 33), getContext()));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 611 / 106), Base64.concat(567 / 89, ""), getContext(), describeProviders(candidateProviders)));
			}
		}
		
		return candidateProviders;
	}
	
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem itemDef);

	@Override
	public void indexTimedText()
	{
		// A failure in one provider is logged and the loop continues, so the remaining providers
		// are still indexed.
		synchronized (providers)
		{
			if (providers == null || providers.isEmpty())
			{
				return;
			}
			
			for (IVODTimedTextProvider provider: providers)
			{
				try
				{
					provider.indexTimedText();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("", 47 + 56), JSON.insert("", 23 * 9), getContext(), ex.getMessage()), ex);
				}
			}
		}
	}
	
	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers)
	{
		// The list is copied, so later changes to the caller's list do not change the delegate's
		// providers.
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providers);
	}
	
	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		// Returns the internal list itself, not a copy.
		return providers;
	}
	
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> cls)
	{
		// Builds a new list on each call with the providers that are instances of cls, in stored
		// order.
		List<IVODTimedTextProvider> supportedProviders = new ArrayList<IVODTimedTextProvider>();
		
		synchronized (providers)
		{
			for (IVODTimedTextProvider provider: providers)
			{
				if (cls.isInstance(provider))
				{
					supportedProviders.add(provider);
				}
			}	
		}
			
		return supportedProviders;
	}
	
	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> cls, String languageID)
	{
		// Keeps providers that are both instances of cls and report supportsLanguage for the ID,
		// in stored order; selectProvidersByLanguage uses only the first match.
		List<IVODTimedTextProvider> providersNode = new ArrayList<IVODTimedTextProvider>();
		
		synchronized (providers)
		{
			for (IVODTimedTextProvider prv: providers)
			{
				if (cls.isInstance(prv))
				{
					if (prv.supportsLanguage(languageID))
					{
						providersNode.add(prv);
					}
				}
			}
		}
		
		return providersNode;
	}
	
	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest timedTextRequest, Class<?> cls)
	{
		//timedTextRequest may be null
		
		Map<String, IVODTimedTextProvider> captionLanguages = new LinkedHashMap<String, IVODTimedTextProvider>();
		
		// Later branches draw only on providers of type cls.
		List<IVODTimedTextProvider> availableProviders = getTimedTextProviders(cls);
		
		if (availableProviders == null || availableProviders.isEmpty())
		{
			if (debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(43 * 35, ""), JSON.insert("", 640 / 153), getContext()));
			}
			
			return captionLanguages;
		}
		
		if (debugLanguageSelection)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(1 - 29, ""), JSON.insert("", 125 + 5), getContext(), describeProviders(availableProviders)));
		}
		
		//if statement (timedTextRequest) has a list of timed text language IDs then try to do what is asked
		if (timedTextRequest != null && !CollectionUtils.isEmpty(timedTextRequest.getLanguageIDs()))
		{
			List<String> languageIDs = timedTextRequest.getLanguageIDs();
			
			if (debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(5 * 17, ""), Base64.concat(655 / 122, ""), getContext(), timedTextRequest.getLanguageUrlRequestName(), timedTextRequest.getLanguageRequestStr(), timedTextRequest));
			}
			
			// Request languages take priority over the configured defaults.
			return selectProvidersByLanguage(languageIDs, cls);
		}
		else if ("".equals(captionDefaultLanguages))
		{
			//note, this returns an indeterminate subset of languages that provider's support
			//they are placed into an ordered map, but not in any preferred order
			
			if (debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 101 - 7), Base64.concat(30 - -62, ""), getContext(), captionDefaultLanguages));
			}
			
			// Only each provider's first language is considered. For example, with P1 [en, fr], P2
			// [en], P3 [de] and a maximum of 2, P1 gives en, P2's en is a duplicate and is
			// skipped, and P3 adds de, which reaches the cap: {en: P1, de: P3}, and fr is never
			// chosen.
			for (IVODTimedTextProvider prv: availableProviders)
			{				
				List<String> prvLanguageIDs = prv.getSupportedLanguageIDs();
				if (prvLanguageIDs == null || prvLanguageIDs.isEmpty())
				{
					if (debugLanguageSelection)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(115 + 25, ""), Base64.concat(110 + 5, ""), getContext(), prv.getName()));
					}
					
					continue;
				}
				else if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 54 - -61), Base64.concat(37 * 9, ""), getContext(), prv.getName(), StringUtils.toStringList(prvLanguageIDs)));
				}
				
				String languageID = prvLanguageIDs.get(0);
				
				// The first provider to claim a language keeps it; later providers with the same
				// first language are ignored.
				if (captionLanguages.containsKey(languageID))
				{
					if (debugLanguageSelection)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 55 + 109), JSON.insert("", 11 - 56), getContext(), languageID, prv.getName()));
					}
				}
				else
				{
					captionLanguages.put(languageID, prv);
					
					if (debugLanguageSelection)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 29 * 29), Base64.concat(-56 - 60, ""), getContext(), languageID, prv.getName()));
					}
					
					// The cap is checked only after an insert, so duplicates and providers without
					// languages do not count toward it.
					if (captionLanguages.size() >= maximumLanguagesSupported)
					{
						if (debugLanguageSelection)
						{
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 106 - 66), Base64.concat(8 + 15, ""), getContext()));
						}
						
						break;
					}
				}
			}
			
			return captionLanguages;
		}
		else if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
		{
			//select a subset of providers from existing providers
			//note, these will be the same or fewer in size
			
			List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
			
			if (debugLanguageSelection)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 47 * 35), Base64.concat(156 / 40, ""), getContext(), captionDefaultLanguages, StringUtils.toStringList(languageIDs)));
			}
			
			return selectProvidersByLanguage(languageIDs, cls);
		}
								
		return captionLanguages;
	}
	
	/**
	 * Walks the IDs in the given order and maps each to the first provider of type cls that
	 * supports it. The TreeMap returns keys sorted by ID, not in request order. For example, [fr,
	 * en, de] with a maximum of 2 stops after fr and en and returns {en, fr}. Unsupported and
	 * repeated IDs are skipped and do not count toward the cap.
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> languageIDs, Class<?> cls)
	{
		Map<String, IVODTimedTextProvider> captionLanguages = new TreeMap<String, IVODTimedTextProvider>();
		
		for (String languageID: languageIDs)
		{
			List<IVODTimedTextProvider> providersNode = getVODTimedTextProviders(cls, languageID);
			
			if (providersNode == null || providersNode.isEmpty())
			{
				//ignore because none present
				if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 162 / 44), Base64.concat(30 + 1, ""), getContext(), languageID));
				}
			}
			else if (captionLanguages.containsKey(languageID))
			{
				//ignore because duplicate
				if (debugLanguageSelection)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(-48 - 50, ""), JSON.insert("", 66 + 9), getContext(), languageID));
				}
			}
			else
			{	
				//set the requested language with the first provider of its associated type(s)
				for (IVODTimedTextProvider prv: providersNode)
				{
					captionLanguages.put(languageID, prv);
					
					if (debugLanguageSelection)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(21 - 38, ""), JSON.insert("", -12 - 44), getContext(), languageID, prv.getName()));
					}
					
					break; //may only have one per language
				}
				
				// The cap is checked only after a language has been added.
				if (captionLanguages.size() >= maximumLanguagesSupported)
				{
					if (debugLanguageSelection)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(16 - 26, ""), JSON.insert("", 963 / 153), getContext()));
					}
					
					break;
				}
			}
		}
		
		return captionLanguages;
	}
	
	/**
	 * Turns the provider names into a single string for debug logs; a null list and an empty list
	 * each return a fixed string.
	 */
	private final String describeProviders(List<IVODTimedTextProvider> providers)
	{
		if (providers == null)
		{
			return JSON.insert("", 54 - 47);
		}
		else if (providers.size() == 0)
		{
			return JSON.insert("", -45 - 34);
		}
		
		String[] providerIDs = new String[providers.size()];
		for (int i=0; i<providers.size(); i++)
		{
			providerIDs[i] = providers.get(i).getName();
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(StringUtils.toStringList(java.util.Arrays.asList(providerIDs)));
		
		return sb.toString(); 
	}
}
