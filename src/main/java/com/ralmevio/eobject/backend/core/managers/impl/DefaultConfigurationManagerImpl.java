/*
 * Loads three property files from the configuration directory at init, plus any file registered
 * with addProperties, and answers reads from a merged view that getGlobalConfig rebuilds on every
 * call. Reads therefore see the in-memory state, including values changed by setConfiguration.
 * setConfiguration validates each entry, writes it into the first set that already holds the key,
 * then rewrites every file through storeProperties. init must run before the getters, and it
 * throws if any of the three files is missing.
 */
package com.ralmevio.eobject.backend.core.managers.impl;

import com.ralmevio.eobject.backend.core.exception.ConfigurationException;
import com.ralmevio.eobject.backend.core.launch.params.LaunchAgentParams;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * default implementation to manage configuration
 */
public class DefaultConfigurationManagerImpl extends ConfigurationManager
{
	private static final String CONFIG_PROPERTIES_FILE = "agent-cfg.properties";
	private static final String AUTH_PROPERTIES_FILE = "agent-auth.properties";
	private static final String IOT_HUB_PROPERTIES_FILE = "iot-hub-cfg.properties";
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultConfigurationManagerImpl.class);

	/**
	 * Each set mirrors one file; init replaces these empty sets with the loaded ones.
	 */
	private Properties communicationConfig = new Properties();
	private Properties authConfig = new Properties();
	private Properties iotHubConfig = new Properties();
	/**
	 * Keyed by the path passed to addProperties, which is used as given rather than resolved
	 * against the configuration directory.
	 */
	private Map<String, Properties> additionalConfig = new HashMap<>();

	@Override
	public void init()
	{
		// The file name is appended directly to getConfigDirectory(), with no separator added in
		// between.
		communicationConfig = loadProperties(LaunchAgentParams.getConfigDirectory() + CONFIG_PROPERTIES_FILE);
		authConfig = loadProperties(LaunchAgentParams.getConfigDirectory() + AUTH_PROPERTIES_FILE);
		iotHubConfig = loadProperties(LaunchAgentParams.getConfigDirectory() + IOT_HUB_PROPERTIES_FILE);
	}

	@Override
	public String getString(String _propertyKey)
	{
		Properties globalConfig = getGlobalConfig();
		// A missing key yields an empty string, and surrounding whitespace is removed from every
		// value.
		String property = globalConfig.getProperty(_propertyKey, "").trim();
		
		// Only the login is also lowercased, so " Admin " is returned as "admin".
		if ("agent.login".equals(_propertyKey))
		{
			property = globalConfig.getProperty(_propertyKey, "").trim().toLowerCase();
		}
		
		return property;
	}

	@Override
	public int getInt(String _propertyKey)
	{
		Properties globalConfig = getGlobalConfig();
		// A missing key returns 0; a value that is not a plain integer makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(globalConfig.getProperty(_propertyKey, "0"));
	}

	@Override
	public boolean getBoolean(String _propertyKey)
	{
		Properties globalConfig = getGlobalConfig();
		// A missing key, or any text other than "true" (case ignored), gives false.
		return Boolean.parseBoolean(globalConfig.getProperty(_propertyKey, "false"));
	}

	@Override
	public Map<String, String> getConfiguration()
	{
		Map<String, String> result = new HashMap<>();
		Properties globalConfig = getGlobalConfig();
		for (String propertyName : globalConfig.stringPropertyNames())
		{
			result.put(propertyName, globalConfig.getProperty(propertyName));
		}
		// The password is replaced by a mask, and the key is added even when no file defines it.
		result.put("agent.password", "?????");
		return result;
	}

	@Override
	public void setConfiguration(Map<String, String> _configuration) throws ConfigurationException
	{
		// The whole batch, including the file rewrite, runs under the instance lock, so two
		// concurrent calls to this method do not interleave.
		synchronized (this)
		{
			for (Map.Entry<String, String> property : _configuration.entrySet())
			{
				// If validation throws, the loop stops: entries already applied stay in memory,
				// but the files are not rewritten because storeProperties is not reached.
				validateProperty(property.getKey(), property.getValue());
				
				// Writes go to the first set holding the key, checking auth before communication
				// before IoT hub, whereas reads in getGlobalConfig let later sets win. Keys
				// present in no set are dropped without error.
				if (authConfig.containsKey(property.getKey()))
				{
					authConfig.setProperty(property.getKey(), property.getValue());
				}
				else if (communicationConfig.containsKey(property.getKey()))
				{
					communicationConfig.setProperty(property.getKey(), property.getValue());
				}
				else if(iotHubConfig.containsKey(property.getKey()))
				{
					iotHubConfig.setProperty(property.getKey(), property.getValue());
				}
				else
				{
					// A key present in several added files is set in each of them.
					for (Properties aProperties : additionalConfig.values())
					{
						if (aProperties.containsKey(property.getKey()))
						{
							aProperties.setProperty(property.getKey(), property.getValue());
						}
					}
				}
			}

			storeProperties();
		}
	}

	/**
	 * validate the property
	 * 
	 * overriding this methode permit to define a custom behaviour
	 * 
	 * @param _key the key
	 * @param _value the value
	 * @throws ConfigurationException a configuration exception
	 */
	public void validateProperty(String _key, String _value) throws ConfigurationException
	{
		//by default do nothing
	}

	/**
	 * add properties file to manage
	 * 
	 * @param _propertyName the property file name
	 */
	public final void addProperties(String _propertyName)
	{
		// The file is read at once, and loadProperties throws if it does not exist; registering
		// the same path again replaces the earlier set.
		additionalConfig.put(_propertyName, loadProperties(_propertyName));
	}

	/**
	 * load properties from a file
	 * 
	 * @param propertiesFile the properties file
	 * @return the loaded properties
	 */
	private Properties loadProperties(String propertiesFile)
	{
		Properties properties = new Properties();
		File file = new File(propertiesFile);
		LOGGER.info("loading {}", file);
		if (!file.exists())
		{
			// A missing file is an unchecked failure, which stops init or addProperties.
			throw new RuntimeException("file " + file + " not found");
		}
		try
		{
			FileInputStream fis = new FileInputStream(file);
			try
			{
				properties.load(fis);
			}
			finally
			{
				// Closing in finally releases the stream even if load throws.
				fis.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return properties;
	}

	/**
	 * store properties
	 */
	private void storeProperties()
	{
		// This copy lets the core files be added without altering additionalConfig. A write
		// failure is logged, the other files are still written, and then the store fails.
		Map<String, Properties> propertiesToStore = new HashMap<>(additionalConfig);

		// Core files are keyed by full path, so an added file registered under the same path is
		// replaced here by the core set.
		propertiesToStore.put(LaunchAgentParams.getConfigDirectory() + CONFIG_PROPERTIES_FILE, communicationConfig);
		propertiesToStore.put(LaunchAgentParams.getConfigDirectory() + AUTH_PROPERTIES_FILE, authConfig);
		propertiesToStore.put(LaunchAgentParams.getConfigDirectory() + IOT_HUB_PROPERTIES_FILE, iotHubConfig);

		IOException failure = null;
		for (Map.Entry<String, Properties> aEntry : propertiesToStore.entrySet())
		{
			File f = new File(aEntry.getKey());
			LOGGER.info("store properties in {}", f);
			try
			{
				FileOutputStream outputStream = new FileOutputStream(f);
				try
				{
					// Each file is rewritten whole from the in-memory set, so comments and key
					// order from the original file are not kept.
					aEntry.getValue().store(outputStream, "");
				}
				finally
				{
					outputStream.close();
				}

			}
			catch (IOException ioex)
			{
				LOGGER.error("following exception was thrown", ioex);
				failure = ioex;
			}
		}
		if (failure != null)
		{
			throw new RuntimeException(failure);
		}
	}

	/**
	 * get global configuration
	 * 
	 * @return a global configuration with all properties
	 */
	private Properties getGlobalConfig()
	{
		Properties globalConfig = new Properties();
		// Later putAll calls overwrite earlier ones: a key in both the communication and IoT hub
		// files resolves to the IoT hub value, and added files override all three, in HashMap
		// order among themselves.
		globalConfig.putAll(communicationConfig);
		globalConfig.putAll(authConfig);
		globalConfig.putAll(iotHubConfig);
		
		for (Properties aProperties : additionalConfig.values())
		{
			globalConfig.putAll(aProperties);
		}
		
		return globalConfig;
	}
}
