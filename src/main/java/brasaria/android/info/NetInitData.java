/*
 * Stores the configuration the server returns at startup: the billing, statistics, user and
 * heartbeat URLs, login and registration switches, and log, exit-tip and ad settings.
 * parseToBaseInfo fills these fields from the response JSON, and the getters serve other code,
 * such as the user URL that Brasaria_Friends_Util builds its request address from. Optional
 * sections that are absent leave their fields at the defaults declared below.
 */
package brasaria.android.info;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.tools.android.logs.Logs;

/**
 * 网络联机的初始化参数, 初始化请求之后返回的参数
 */
public class NetInitData
{
    private String Billing_Url;
    private String Statistics_url;
    private String User_url;
    private String Heartbeat_url;
    private String Heartbeat_time;
    private String MobileSwitch;
    private String EmailSwitch;
    /**
     * Stays 0 unless the response carries initLoginAndRegistType.
     */
    private int initLoginAndRegistType = 0;
    private Vector<Visit> VisitVector;
    private String Res;
    /**
     * Stays "0" unless the response carries initLogOPen.
     */
    private String LogSwitch = "0";
    private boolean TipExitGame = false;
    private String TipExitGameText;
    /**
     * -1 means the response had no initIosAdvertisment section.
     */
    private int AdOpen = -1;
    /**
     * A url and tag pair kept in VisitVector; parseToBaseInfo never fills it, so only
     * setVisitVector sets it.
     */
    public class Visit
    {
        public String url;
        public String tag;
    }
    public String getBilling_Url()
    {
        return Billing_Url;
    }
    public void setBilling_Url(String billing_Url)
    {
        Billing_Url = billing_Url;
    }
    public String getStatistics_url()
    {
        return Statistics_url;
    }
    public void setStatistics_url(String statistics_url)
    {
        Statistics_url = statistics_url;
    }
    public String getUser_url()
    {
        return User_url;
    }
    public void setUser_url(String user_url)
    {
        User_url = user_url;
    }
    public String getHeartbeat_time()
    {
        return Heartbeat_time;
    }
    public void setHeartbeat_time(String heartbeat_time)
    {
        Heartbeat_time = heartbeat_time;
    }
    public String getHeartbeat_url()
    {
        return Heartbeat_url;
    }
    public void setHeartbeat_url(String heartbeat_url)
    {
        Heartbeat_url = heartbeat_url;
    }
    public String getMobileSwitch()
    {
        return MobileSwitch;
    }
    public void setMobileSwitch(String mobileswitch)
    {
        MobileSwitch = mobileswitch;
    }
    public String getEmailSwitch()
    {
        return EmailSwitch;
    }
    public void setEmailSwitch(String emailswitch)
    {
        EmailSwitch = emailswitch;
    }
    public Vector<Visit> getVisitVector()
    {
        return VisitVector;
    }
    public void setVisitVector(Vector<Visit> visitVector)
    {
        VisitVector = visitVector;
    }
    
    public void setInitLoginAndRegistType(int type)
    {
    	initLoginAndRegistType = type;
    }
    public int getInitLoginAndRegistType()
    {
    	return initLoginAndRegistType;
    }
    public void setRes(String res)
    {
        Res = res;
    }
    public String getRes()
    {
        return Res;
    }
    public void setLogSwitch(String logswitch)
    {
        LogSwitch = logswitch;
    }
    public String getLogSwitch()
    {
        return LogSwitch;
    }
    public void setTipExitGame(boolean tipexitgame)
    {
        TipExitGame = tipexitgame;
    }
    public boolean getTipExitGame()
    {
        return TipExitGame;
    }
    public void setTipExitGameText(String tipexitgametext)
    {
        TipExitGameText = tipexitgametext;
    }
    public String getTipExitGameText()
    {
        return TipExitGameText;
    }
    public void setAdOpen(int adopen){
    	AdOpen = adopen;
    }
    public int getAdOpen(){
    	return AdOpen;
    }
    // 用于解析网络返回的json        
    public boolean parseToBaseInfo(String response)
    {
        try
        {
            JSONObject jObject;
            jObject = new JSONObject(response);
            // getString throws when status or reset is missing, so both keys are required even in
            // the failure case.
            String status = jObject.getString("status");
            String reset  = jObject.getString("reset");
            // Status "1" with reset "1200" sets the exit tip and still allows parsing, as long as
            // the URL sections are present.
            if ("1".equals(status) && "1200".equals(reset))
            {
            	setTipExitGame(true);
            	setTipExitGameText(jObject.getString("desc"));
            }
            // && binds tighter than ||, so this is (status "0" and reset "1000") or TipExitGame.
            // TipExitGame is a field and is never reset here, so once set it also admits responses
            // from later calls.
            if ("0".equals(status) && "1000".equals(reset) || TipExitGame)
            {
                // initBilling, initStatistics and initUser with all five keys are required; any
                // missing one throws and makes the method return false.
                JSONObject Billing = jObject.getJSONObject("initBilling");
                setBilling_Url(Billing.getString("url"));
                
                JSONObject Statistics = jObject.getJSONObject("initStatistics");
                setStatistics_url(Statistics.getString("url"));
                
                JSONObject Ucenter = jObject.getJSONObject("initUser");
                setUser_url(Ucenter.getString("url"));
                setHeartbeat_time(Ucenter.getString("initHeartbeat"));
                setHeartbeat_url(Ucenter.getString("heartbeatUrl"));
                setEmailSwitch(Ucenter.getString("emailSwitch"));
                setMobileSwitch(Ucenter.getString("mobileSwitch"));
                // 解析初始化登录界面参数（initLoginAndRegistType）
                if (jObject.has("initLoginAndRegistType")) {
                	JSONObject LoginAndRegist = jObject.getJSONObject("initLoginAndRegistType");
                	// The type arrives as a string and is parsed as a decimal integer, so "2"
                	// becomes 2.
                	setInitLoginAndRegistType(Integer.parseInt(LoginAndRegist.getString("type")));
                }
                if(jObject.has("gameInfo")){
                	 setRes(jObject.getString("gameInfo"));
                } else {
                	 // Used when the response has no gameInfo key.
                	 setRes("C77F3080820ED95B136FCE2DFE7EF088CCD80ECC2730B0A4F84FFA720E36184914F76CBD64338BA38AC5BF60840888CE8E19CAF00F132D43");
                }
                if (jObject.has("initLogOPen"))
                {
                	JSONObject log = jObject.getJSONObject("initLogOPen");
                	setLogSwitch(log.getString("logOpen"));
                }
                if(jObject.has("initIosAdvertisment")){
                	JSONObject ad = jObject.getJSONObject("initIosAdvertisment");
                	// getInt accepts a JSON number or a numeric string for adOpen.
                	setAdOpen(ad.getInt("adOpen"));
                }
            }
			else
			{
				// Any other status and reset pair, with the exit tip not set, is a failed init and
				// leaves the URL fields unchanged.
				return false;
			}
            return true;
            
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Logs.i("info", "parseToBaseInfo is error, e == " + e);
            return false;
        }
    }
}
