/*
 * Queues device messages per MessageLevel, keeps at most numberKept messages of each level by
 * dropping the oldest, saves the levels marked persistent to messages.json in the work directory,
 * and sends the queue oldest first on background threads. init builds default configs, overrides
 * them from the communication.config property, reloads saved messages, trims and rewrites them,
 * and schedules a first send. Failures raise a counter: below network.maxNbOfFailures a single
 * background access attempt runs, and at the limit a wait thread pauses, resets the counter,
 * retries access and sends again.
 */
package com.ralmevio.eobject.backend.core.managers.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralmevio.eobject.backend.core.launch.params.LaunchAgentParams;
import com.ralmevio.eobject.backend.core.managers.ConfigurationManager;
import com.ralmevio.eobject.backend.core.managers.GatewayManager;
import com.ralmevio.eobject.backend.core.managers.NetworkManager;
import com.ralmevio.eobject.backend.core.tools.CommunicationConfig;
import com.ralmevio.eobject.backend.core.tools.DeviceMessageWrapper;
import com.ralmevio.eobject.backend.core.tools.helper.FileHelper;
import com.ralmevio.eobject.device.api.DeviceMessage;
import com.ralmevio.eobject.device.api.MessageLevel;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * default implementation of network management <br>
 */
public class DefaultNetworkManagerImpl extends NetworkManager
{

	private static final String MESSAGES_FILE = "messages.json";
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNetworkManagerImpl.class);
	/**
	 * These flags are static, so every instance shares them; waiting marks a running wait thread
	 * and trying marks a running access attempt.
	 */
	private static volatile boolean waiting = false;
	private static volatile boolean trying = false;
	/**
	 * Consecutive failures, reset to 0 after a successful access or after the wait period.
	 */
	private int numberOfFailures;

	/**
	 * map of {@link CommunicationConfig}
	 */
	private Map<MessageLevel, CommunicationConfig> communicationConfigs = new HashMap<>();

	/**
	 * map of messages to send depending on their level
	 */
	private final Map<MessageLevel, Set<DeviceMessage>> messagesToSend = new HashMap<>();

	@Override
	public void init()
	{
		for (MessageLevel aMessageLevel : MessageLevel.values())
		{
			messagesToSend.put(aMessageLevel, new HashSet<DeviceMessage>());
			CommunicationConfig config = new CommunicationConfig();
			config.setLevel(aMessageLevel);
			communicationConfigs.put(aMessageLevel, config);
		}
		loadConfiguration();
		loadMessages();
		checkMessagesWithConfig();
		persistMessages();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The first send starts 10 seconds after init.
					Thread.sleep(10000); //NOSONAR
				}
				catch (Exception e)
				{
				}
				sendMessages();
			}
		}).start();		
	}

	@Override
	public boolean isAllowedToAccessNetwork()
	{
		// The limit is read on every call; with a limit of 3, counts 0 to 2 allow access and 3
		// blocks it. A missing key reads as 0, which blocks access at once.
		return numberOfFailures < ConfigurationManager.getInstance().getInt("network.maxNbOfFailures");
	}

	@Override
	public void failToAccessNetwork()
	{
		//if there is no call to try before
		if (isAllowedToAccessNetwork() && !trying)
		{
			numberOfFailures++;
		}
		checkNetworkStatus();
	}

	@Override
	public synchronized void failToSendMessage(DeviceMessage _deviceMessage)
	{
		//if there is no call to try before
		if (isAllowedToAccessNetwork() && !trying)
		{
			numberOfFailures++;
		}
		// The message goes back into the set for its level, where an equal message already queued
		// is not added twice; the set is then trimmed and saved like any other.
		messagesToSend.get(_deviceMessage.getLevel()).add(_deviceMessage);
		
		checkMessagesWithConfig();
		persistMessages();

		checkNetworkStatus();
	}

	@Override
	public synchronized void persistMessages()
	{
		DeviceMessageWrapper messages = new DeviceMessageWrapper();
		for (MessageLevel aMessageLevel : MessageLevel.values())
		{
			// Only persistent levels are written, so messages of other levels live in memory only
			// and are not reloaded after a restart.
			if (communicationConfigs.get(aMessageLevel).isPersistent())
			{
				messages.getDeviceMessages().addAll(messagesToSend.get(aMessageLevel));
			}
		}

		try
		{
			// The whole queue is rewritten each time, and a write error is only logged.
			FileHelper.writeContentInFile(LaunchAgentParams.getWorkDirectory() + MESSAGES_FILE,
					new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().toJson(messages, DeviceMessageWrapper.class));
		}
		catch (IOException e)
		{
			LOGGER.warn("following exception was thrown", e);
		}
	}

	@Override
	public void loadMessages()
	{
		String filePath = LaunchAgentParams.getWorkDirectory() + MESSAGES_FILE;
		if (new File(filePath).exists())
		{
			try
			{
				String content = FileHelper.getContentOfFile(filePath);
				if (content != null && content.trim().length() > 0)
				{
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
					DeviceMessageWrapper readMessages = gson.fromJson(content, DeviceMessageWrapper.class);
					for (DeviceMessage aDeviceMessage : readMessages.getDeviceMessages())
					{
						// Each message joins the set for its own level, which is why init fills
						// the level map before loading.
						messagesToSend.get(aDeviceMessage.getLevel()).add(aDeviceMessage);
					}
				}
				else
				{
					LOGGER.warn("content of file {} null or empty", filePath);
				}
			}
			catch (IOException e)
			{
				LOGGER.warn("following exception was thrown", e);
			}
		}
	}

	private synchronized void checkNetworkStatus()
	{
		if (!isAllowedToAccessNetwork())
		{
			// At the limit only one wait thread runs at a time, and further failures while it
			// waits start nothing.
			if (!waiting)
			{
				waiting = true;
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						int timeToWait = ConfigurationManager.getInstance().getInt("network.timeToWaitAfterFailures");
						int maxNumberOfConsecutiveFailures = ConfigurationManager.getInstance().getInt("network.maxNbOfFailures");
						LOGGER.info("numberOfConsecutiveFailures={}, maxNumberOfConsecutiveFailures={}, wait {}ms before retrying network access",
								numberOfFailures, maxNumberOfConsecutiveFailures, timeToWait);
						try
						{
							Thread.sleep(timeToWait);
						}
						catch (Exception e)
						{
						}
						// After waiting, the counter is cleared even if the access attempt below
						// fails, so sending resumes and failures count again from 0.
						numberOfFailures = 0;
						if (networkAccessor != null)
						{
							networkAccessor.tryNetworkAccess();
						}
						sendMessages();
						waiting = false;
					}
				}).start();
			}
		}
		else
		{
			//if there is no call to try before
			if (!trying)
			{
				LOGGER.info("fail to access network, numberOfConsecutiveFailures={}, try access", numberOfFailures);
				if (networkAccessor != null)
				{
					trying = true;
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							callNetworkAccessor();
							trying = false;
						}
					}).start();
				}
			}
		}
	}

	private void callNetworkAccessor()
	{
		// On success the counter is cleared and the queue is sent; on failure nothing changes
		// here.
		if (networkAccessor.tryNetworkAccess())
		{
			numberOfFailures = 0;
			LOGGER.info("connected to network");
			sendMessages();
		}
	}

	private DeviceMessage getOlderMessage(Collection<DeviceMessage> messageCollection)
	{
		DeviceMessage result = null;
		if (messageCollection.size() > 0)
		{
			// Starts from the first element and keeps the earliest date, so ties go to the
			// earliest message met first in iteration order; an empty collection gives null. Every
			// message needs a date.
			result = (DeviceMessage) messageCollection.toArray()[0];
			for (DeviceMessage aDeviceMessage : messageCollection)
			{
				if (aDeviceMessage.getDate().getTime() < result.getDate().getTime())
				{
					result = aDeviceMessage;
				}
			}
		}
		return result;
	}

	private void loadConfiguration()
	{
		String configFromProperty = ConfigurationManager.getInstance().getString("communication.config");
		try
		{
			// Entries without a level are skipped and a negative numberKept is raised to 0; a
			// parse error is logged, and levels not yet replaced keep their defaults from init.
			CommunicationConfig[] configs = new Gson().fromJson(configFromProperty, CommunicationConfig[].class);
			for (CommunicationConfig config : configs)
			{
				if (config.getLevel() != null)
				{
					communicationConfigs.put(config.getLevel(), config);
					if (config.getNumberKept() < 0)
					{
						config.setNumberKept(0);
					}
				}
			}
		}
		catch (Throwable e)
		{
			LOGGER.warn("following exception was thrown", e);
		}
		LOGGER.info("communication configuration : {}", communicationConfigs);
	}

	private synchronized void checkMessagesWithConfig()
	{
		for (MessageLevel level : MessageLevel.values())
		{
			// Example: with numberKept 2 and messages dated t1 < t2 < t3, t1 is removed; a
			// numberKept of 0 empties the level.
			while (messagesToSend.get(level).size() > communicationConfigs.get(level).getNumberKept())
			{
				messagesToSend.get(level).remove(getOlderMessage(messagesToSend.get(level)));
			}
		}
	}

	private synchronized void sendMessages()
	{
		// A snapshot of all levels is taken under the lock, and the send loop then works on this
		// copy.
		final Collection<DeviceMessage> messages = new HashSet<>();
		for (MessageLevel aMessageLevel : MessageLevel.values())
		{
			messages.addAll(messagesToSend.get(aMessageLevel));
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(1000); //NOSONAR
				}
				catch (Exception e)
				{
				}
				int count = 0;
				// Sending stops as soon as failures reach the limit, and unsent messages stay
				// queued in messagesToSend.
				while (isAllowedToAccessNetwork() && messages.size() > 0)
				{
					DeviceMessage aDeviceMessage = getOlderMessage(messages);
					synchronized (DefaultNetworkManagerImpl.this)
					{
						// Each message leaves the queue before it is sent, and the queue is
						// trimmed and saved after each send.
						messagesToSend.get(aDeviceMessage.getLevel()).remove(aDeviceMessage);
					}
					messages.remove(aDeviceMessage);
					GatewayManager.getInstance().getSenderImpl().sendMessage(aDeviceMessage);
					checkMessagesWithConfig();
					persistMessages();
					count++;
					// count runs from 1 to 11, so the thread pauses one second after every 11
					// messages.
					if (count > 10)
					{
						try
						{
							Thread.sleep(1000); //NOSONAR
						}
						catch (Exception e)
						{
						}
						count = 0;
					}
				}
			}
		}).start();
	}
}
