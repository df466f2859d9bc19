package com.jalnolix.gsmagic;

import android.app.Activity;

import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts battle_pve outcomes into named aggregates, keeps them in an encoded file, and sends them
 * as context with treat requests.
 */
public class GSMagic implements GSService
{
	public static final String NAME = "gsmagic";

	private final String aggregatesFileName                = "gi.ma";
	private final String aggregatesSetFileName             = "gi.maset";
	private final String m3ModeSettingKey                  = "gsmagic_hack_aggregates_status_m3_mode";
	// Services that created this one
	private GSServices   services;
	private Activity     activity;
	private boolean      initialized                       = false;
	// Whether the 'battle_pve' status must contain 'm3' for the event to be counted
	private boolean      m3Mode                            = false;
	private List<Aggregate> aggregates = new LinkedList<>();
	// Names of the inner events recorded by this service
	private final String initEventName              = "gsmagic_init";
	private final String treatRequestedEventName    = "gsmagic_treat_requested";
	private final String treatReceivedEventName     = "gsmagic_treat_received";
	private final String treatUsedEventName            = "gsmagic_treat_used";

	// These are keys for event's attributes
	private final String implementationKey = "implementation";
	private final String treatKey          = "treat";
	private final String resultKey         = "result";
	private final String dataKey           = "data";
	private final String autoUsageKey      = "auto_usage";

	// Responds for error handling and notifications about successful treats
	private GSMagicListener listener           = null;

	public GSMagic(GSServices services)
	{
		GSLogger.d("GSMagic [main]: Created service");
		this.services = services;
	}

	/**
	 * Test mode is no longer supported, so this always returns false.
	 *
	 * @return
	 * 		boolean Always false.
	 */
	public boolean GetTestMode()
	{
		GSLogger.w("GSMagic [main]: GetTestMode: won't return actual value but false as GameTune is deprecated");
		return false;
	}

	/**
	 * Initializes the service and loads the stored aggregates.
	 *
	 * @param activity The activity whose UI thread runs the listener callbacks.
	 */
	public void Init(final Activity activity)
	{
		GSLogger.d("GSMagic [main]: Inited service");
		this.activity = activity;
		// Settings are read only if services are inited; otherwise m3Mode stays false until
		// OnSettingsUpdated.
		applySettings();
		onInit();
		// Loading appends to the current list, so a second Init adds duplicate names.
		// getOrCreateAggregate then uses the first match.
		loadAggregates();
		services.RecordInnerEvent(new AdsEvent(initEventName));
		initialized = true;
	}

	@Override
	public boolean IsInitialized()
	{
		return initialized;
	}

	@Override
	public void OnEventSent(String implementation, AdsEvent event)
	{
		GSLogger.d("GSMagic [main]: OnEventSent: "+implementation+" - "+event.mEventName);
		// Only battle_pve events sent through the AWS sender are counted; every other event
		// returns here.
		boolean itEvent = implementation.equals(Stats.SENDER_AWS);
		itEvent = itEvent && event.mEventName.equals("battle_pve");
		if (!itEvent)
		{
			return;
		}

		// Stays empty when there is no "status" attribute, and such an event is then dropped
		// below.
		String status = "";
		for (AdsEvent.Attribute attribute : event.mAttributes)
		{
			GSLogger.d("GSMagic [main]: OnEventSent: attribute: " + attribute.mName+" = "+attribute.mValue);
			if (attribute.mName.equals("status"))
			{
				status = attribute.mValue;
				GSLogger.d("GSMagic [main]: OnEventSent: found \'status\': "+status);
				break;
			}
		}

		// -1 means there was no level_id metric, so the per-level aggregates are skipped. The cast
		// drops any fraction.
		int levelID = -1;
		for (AdsEvent.Metric metric : event.mMetrics)
		{
			GSLogger.d("GSMagic [main]: OnEventSent: metric: " + metric.mName+" = "+metric.mValue);
			if (metric.mName.equals("level_id"))
			{
				levelID = (int) metric.mValue;
				GSLogger.d("GSMagic [main]: OnEventSent: found \'level_id\': "+levelID);
				break;
			}
		}
		GSLogger.d("GSMagic [main]: OnEventSent: check m3 status \'"+status+"\' when \'m3\' needs to be included: "+m3Mode);
		// With m3Mode on, the status must contain "m3"; with it off, it must not. For example,
		// "m3_win" counts only in m3 mode, and "win" only outside it.
		boolean m3Status = status.isEmpty() ? false : (m3Mode == status.contains("m3"));
		GSLogger.d("GSMagic [main]: OnEventSent: check m3 status result: "+m3Status);

		// Magic doesn't need such events as start or booster used, pause replay
		if (status.isEmpty()
		 || !m3Status
		 ||  status.contains("start")
		 ||  status.contains("booster_used")
		 ||  status.contains("pause_replay"))
		{
			return;
		}
		GSLogger.d("GSMagic [main]: OnEventSent: found needed event for Solitaire/FF: \'"+event.mEventName+"\'");

		// Any status without "win" is counted as a loss.
		boolean won = status.contains("win");

		String resultString = "battle_pve_" + (won ? "win" : "loss");
		{
			Aggregate aggregate = getOrCreateAggregate(resultString);
			aggregate.setLongValue(aggregate.getLongValue() + 1);
		}
		if (levelID != -1)
		{
			// Processing win-loss for the level
			Aggregate aggregate = getOrCreateAggregate(resultString + "_" + levelID);
			aggregate.setLongValue(aggregate.getLongValue() + 1);
			// Processing win and loss streaks for the level
			aggregate = getOrCreateAggregate("streak_win_" + levelID);
			// A win adds one to the win streak and resets the loss streak to 0; a loss does the
			// reverse.
			aggregate.setLongValue(won ? aggregate.getLongValue() + 1 : 0);

			aggregate = getOrCreateAggregate("streak_loss_" + levelID);
			aggregate.setLongValue(!won ? aggregate.getLongValue() + 1 : 0);
		}

		// Processing 'total' win and loss streaks
		Aggregate aggregate = getOrCreateAggregate("streak_win");
		aggregate.setLongValue(won ? aggregate.getLongValue() + 1 : 0);

		aggregate = getOrCreateAggregate("streak_loss");
		aggregate.setLongValue(!won ? aggregate.getLongValue() + 1 : 0);
		{
			// These hold the time in milliseconds of the first result of the current run, and at
			// most one is non-zero. For win, win, loss: the first win sets streak_first_win, the
			// second win leaves it, and the loss sets streak_first_lose and clears
			// streak_first_win.
			long millis = System.currentTimeMillis();

			Aggregate first = getOrCreateAggregate("streak_first_win");
			Aggregate second = getOrCreateAggregate("streak_first_lose");
			if ((won) && (first.getLongValue()==0))
			{
				first.setLongValue(millis);
				second.setLongValue(0);
			}
			if ((!won) && (second.getLongValue()==0))
			{
				second.setLongValue(millis);
				first.setLongValue(0);
			}
		}

		// The whole list is rewritten after every counted event.
		saveAggregates();
	}

	/**
	 * Sets the class that will handle events that ocurred in GS
	 *
	 * @param listener
	 * 		The instance that will handle GS's events.
	 * 		Pass null to unsubscribe.
	 */
	public void SetListener(GSMagicListener listener)
	{
		GSLogger.d("GSMagic [main]: Listener settled: "+(listener != null ? listener.toString() : "null"));
		this.listener = listener;
	}

	/**
	 * Test mode is no longer supported, so this call has no effect.
	 *
	 * @param test_mode
	 * 		boolean Ignored.
	 */
	public void SetTestMode(boolean test_mode)
	{
		GSLogger.w("GSMagic [main]: SetTestMode: "+test_mode+", won't take effect as GameTune is deprecated");
	}

	@Override
	public void OnSettingsUpdated()
	{
		GSLogger.d("GSMagic [main]: OnSettingsUpdated");
		applySettings();
	}

	/**
	 * Requests the treatment specified with the identifier provided
	 *
	 * @param treat_id
	 * 		The identifier of the treat to be received.
	 * @return boolean
	 * 		True if the request was initiated, otherwise, false.
	 */
	public boolean RequestTreat(String treat_id)
	{
		GSLogger.d("GSMagic [main]: RequestTreat: for tread id: "+treat_id);
		boolean result = sendTreatRequest(treat_id);
		GSLogger.d("GSMagic [main]: RequestTreat: started: "+result);

		services.RecordInnerEvent(new AdsEvent(treatRequestedEventName)
			.With(implementationKey, NAME)
			.With(treatKey,          treat_id)
			.With(resultKey,         result));
		return result;
	}

	/**
	 * Records that the treatment with the given identifier was used.
	 *
	 * @param treat_id
	 * 		The identifier of the used treatment.
	 * @return boolean
	 * 		Whether the treatment was marked as used; currently always false.
	 */
	public boolean UseTreat(String treat_id)
	{
		return markTreatUsed(treat_id, false);
	}

	// Methods for internal using

	/**
	 * @param implementatiton
	 *        the string of the implementation name
	 * @param is_success
	 *        if the result request was successful
	 * @param treat_id
	 *        the treat id that the result is corresponding to
	 * @param data
	 *         the returned result in case the result request was successful otherwise it holds the error message
	 * */
	void onTreatResult(
		String implementatiton,
		boolean is_success,
		String treat_id,
		String data)
	{
		services.RecordInnerEvent(new AdsEvent(treatReceivedEventName)
			.With(implementationKey, implementatiton)
			.With(treatKey,          treat_id)
			.With(resultKey,         is_success)
			.With(dataKey,           data));
		if (is_success)
		{
			// Listener callbacks are posted to the UI thread. Init must have set activity before a
			// result arrives.
			activity.runOnUiThread(() -> notifyTreatReceived(treat_id, data));
		}
		else
		{
			activity.runOnUiThread(() -> notifyTreatFailed(treat_id, data));
		}
	}

	/**
	 * Should be used to mark treat that was used on previous logic steps by the user.
	 * @param treat_id the id of the treat to mark
	 * @param is_auto if should be marked as automatically used one
	 * @return if was marked successfully
	 */
	boolean markTreatUsed(String treat_id, boolean is_auto)
	{
		GSLogger.d("GSMagic [main]: UseTreat: for tread id: " + treat_id +", auto usage: " + is_auto);
		boolean result = false;
		GSLogger.d("GSMagic [main]: UseTreat: used: " + result);
		services.RecordInnerEvent(new AdsEvent(treatUsedEventName)
			.With(implementationKey, NAME)
			.With(treatKey,          treat_id)
			.With(resultKey,         result)
			.With(autoUsageKey,      is_auto));
		return result;
	}

	private void notifyTreatFailed(String treat_id, String data)
	{
		GSLogger.d("GSMagic [main]: OnTreatResult: firing error callback for '"+treat_id+"' with reason: "+data);
		if (listener != null)
		{
			listener.OnTreatFailed(treat_id, data);
		}
	}

	private void loadAggregates()
	{
		GSLogger.d("GSMagic [main]: AggregatesLoad: start");
		try
		{
			// An empty string means there is nothing to load. On bad JSON the exception is logged,
			// and the entries parsed before the failure stay in the list.
			String loaded = services.LoadEncodedFile(aggregatesFileName);
			GSLogger.d("GSMagic [main]: AggregatesLoad: loaded: "+loaded);
			if (loaded.isEmpty())
			{
				GSLogger.d("GSMagic [main]: AggregatesLoad: empty file");
			}
			else
			{
				JSONObject container = new JSONObject(loaded);
				JSONArray array = container.getJSONArray("aggregates");
				for (int i = 0; i < array.length(); i++)
				{
					Aggregate aggregate = Aggregate.fromJSON(array.getJSONObject(i));
					if (aggregate != null)
					{
						aggregates.add(aggregate);
					}
				}
				GSLogger.d("GSMagic [main]: AggregatesLoad: loaded aggregates amount: "+aggregates.size());
			}
		}
		catch (Exception exception)
		{
			GSLogger.e("GSMagic [main]: AggregatesLoad: exception during loading: "+exception.getMessage());
		}
		GSLogger.d("GSMagic [main]: AggregatesLoad: finish");
	}

	private void notifyTreatReceived(String treat_id, String data)
	{
		GSLogger.d("GSMagic [main]: OnTreatResult: firing callback for '"+treat_id+"' with a result: "+data);
		// If data is not valid JSON, the listener gets an empty object rather than null.
		JSONObject json = new JSONObject();
		try
		{
			json = new JSONObject(data);
		}
		catch (Exception exception)
		{
			GSLogger.e("GSMagic [main]: OnTreatResult: OnSuccess: exception on converting result to json: "+exception.getMessage());
		}
		if (listener != null)
		{
			listener.OnTreatReceived(treat_id, json);
		}
	}

	private void applySettings()
	{
		GSLogger.d("GSMagic [main]: Configure: start");
		if (services.IsInited())
		{
			// Only the string "1" (case-insensitive) turns m3 mode on. A missing setting gives ""
			// and turns it off.
			boolean status = services.GetSettings().GetSettingString(
												m3ModeSettingKey, "").equalsIgnoreCase("1");
			GSLogger.d("GSMagic [main]: Configure: status m3 mode: "+m3Mode+" -> "+status);
			m3Mode = status;
		}
		GSLogger.d("GSMagic [main]: Configure: finish");
	}

	private boolean sendTreatRequest(String treat_id)
	{
		// Sending request to the backend with additional magic data

		JSONObject context = new JSONObject();
		try
		{
			context.put("id", treat_id);
			// attachAggregates catches its own exceptions, so a partly filled context can still be
			// sent.
			context = attachAggregates(treat_id, context);
		}
		catch (Exception exception)
		{
			GSLogger.e("GSMagic [main]: RequestTreat: exception on filling treat context json: "+exception.getMessage());
			return false;
		}

		String url = AdsSettings.MAGIC_URL;
		String postData = "c=" + GSUtils.Encode(context.toString()) + "&";
			   postData += "key=YOUR_MAGIC_API_KEY&";
			   postData += "app=" + services.GetProjectID() + "&";
			   postData += "user=" + services.GetUser().GetUserID() + "&";

		GSLogger.d("GSMagic [main]: RequestTreat: getting data with url: "+url);
		// The key value is masked before logging.
		GSLogger.d("GSMagic [main]: RequestTreat: getting data with post data: "+postData.replaceAll("key=[^&]*", "key=***"));

		final String treatId = treat_id;
		GSHTTPHelper httpHelper = new GSHTTPHelper(url).SetPostData(postData);
		httpHelper.MakeRequest(true, new GSHTTPListener()
			{
				@Override
				public void OnSuccess(String data)
				{
					GSLogger.d("GSMagic [main]: RequestTreat: OnSuccess: "+treatId+": "+data);
					onTreatResult(NAME, true, treatId, data);
				}

				@Override
				public void OnError(String error)
				{
					GSLogger.d("GSMagic [main]: RequestTreat: OnError: "+treatId+": "+error);
					onTreatResult(NAME, false, treatId, error);
				}
			});
		// True only means the request was started. The outcome arrives later through
		// onTreatResult, and false is returned only when the context could not be built.
		return true;
	}

	/**
	 * Exact-name linear search. A missing name is created with all values zero and appended, so
	 * even a read adds an entry that the next save persists.
	 */
	private Aggregate getOrCreateAggregate(String name)
	{
		for (Aggregate aggregate : aggregates)
		{
			if (aggregate.name.equals(name))
			{
				return aggregate;
			}
		}

		Aggregate aggregate = new Aggregate(name);
		aggregates.add(aggregate);
		return aggregate;
	}

	private void saveAggregates()
	{
		GSLogger.d("GSMagic [main]: AggregatesSave: start");
		try
		{
			JSONObject container = new JSONObject();
			JSONArray array = new JSONArray();
			container.put("aggregates", array);
			for (Aggregate aggregate : aggregates)
			{
				array.put(aggregate.toJSON());
			}
			String jsonContent = container.toString();
			services.SaveEncodedFile(aggregatesFileName, jsonContent);
			GSLogger.d("GSMagic [main]: AggregatesSave: saved: "+jsonContent);
		}
		catch (Exception exception)
		{
			GSLogger.e("GSMagic [main]: AggregatesSave: exception: "+exception.getMessage());
		}
		GSLogger.d("GSMagic [main]: AggregatesSave: finish");
	}

	private JSONObject attachAggregates(String treat_id, JSONObject json)
	{
		try
		{
			GSLogger.d("GSMagic [main]: AggregatesAttach: treatID: "+treat_id);
			// Adding level info
			int level = -1;
			try
			{
				// All digits in the id are joined into one number, so "lvl_12_b3" gives 123. An id
				// with no digits, or too many digits for an int, throws here and leaves level at
				// -1.
				level = Integer.parseInt(treat_id.replaceAll("[\\D]", ""));
				GSLogger.d("GSMagic [main]: AggregatesAttach: level extracted from the treatID: "+level);
			}
			catch (Exception exception)
			{
				GSLogger.e("GSMagic [main]: AggregatesAttach: cannot parse level from treat ID, exception: "+exception.getMessage());
			}

			Aggregate win_total = getOrCreateAggregate("battle_pve_win");
			Aggregate loss_total = getOrCreateAggregate("battle_pve_loss");

			// Adding win-loss info
			long wins_amount   = win_total.getLongValue();
			long games_amount  = loss_total.getLongValue() + wins_amount;
			// Example: 3 wins and 1 loss give 0.75. With no games the ratio is 0.
			double wlr         = games_amount != 0 ? (double) wins_amount / (double) games_amount : 0;

			json.put("wlr", wlr);
			// Counts beyond the int range are truncated by the cast.
			json.put("ga", (int)games_amount);

			// Adding streak data
			json.put("sw", (int) getOrCreateAggregate("streak_win").getLongValue());
			json.put("sl", (int) getOrCreateAggregate("streak_loss").getLongValue());


			// Adding streak timing
			long currentTime=System.currentTimeMillis();
			long lastFirstWinTime = getOrCreateAggregate("streak_first_win").getLongValue();
			long lastFirstLoseTime = getOrCreateAggregate("streak_first_lose").getLongValue();
			// Seconds since the current run began, for example 90 500 ms gives 90. The win time is
			// checked first, and the other key is set to 0. Neither key is added if both times are
			// 0 or not in the past.
			if ((lastFirstWinTime!=0) && (currentTime>lastFirstWinTime))
			{
				json.put("stw", (currentTime-lastFirstWinTime)/1000);
				json.put("stl", 0);
			}
			else
			if ((lastFirstLoseTime!=0) && (currentTime>lastFirstLoseTime))
			{
				json.put("stl", (currentTime-lastFirstLoseTime)/1000);
				json.put("stw", 0);
			}

			// Adding level related info if level was detected
			if (level != -1)
			{
				Aggregate wins = getOrCreateAggregate("battle_pve_win_" + level);
				Aggregate loses = getOrCreateAggregate("battle_pve_loss_" + level);

				// Declared as a double so the ratio below is not integer division; 1 win and 2
				// losses give about 0.333.
				double games_lvl = wins.getLongValue() + loses.getLongValue();

				json.put("wlr_lvl", games_lvl != 0 ? wins.getLongValue() / games_lvl : 0);
				json.put("sw_lvl", (int) getOrCreateAggregate("streak_win_" + level).getLongValue());
				json.put("sl_lvl", (int) getOrCreateAggregate("streak_loss_" + level).getLongValue());
			}
		}
		catch (Exception exception)
		{
			GSLogger.e("GSMagic [main]: AggregatesAttach: exception: "+exception.getMessage());
		}
		GSLogger.d("GSMagic [main]: AggregatesAttach: result: "+json.toString());
		return json;
	}

	private void onInit()
	{
	}
}
