package seltevo.billing.server.radius;

/**
 * H323 
 * 
 * Класс, содержащий ID атрибутов
 */
public class H323
{
	/** Cisco-AVPair 1*/
	public static final int Cisco_AVPair = 1;
	/** Cisco-NAS-Port 2*/
	public static final int Cisco_NAS_Port = 2;
	/** H323-remote-address 23*/
	public static final int H323_remote_address = 23;
	/** H323-conf-id 24*/
	public static final int H323_conf_id = 24;
	/** H323-setup-time 25*/
	public static final int H323_setup_time = 25;
	/** H323-call-origin 26*/
	public static final int H323_call_origin = 26;
	/** H323-call-type 27*/
	public static final int H323_call_type = 27;
	/** H323-connect-time 28*/
	public static final int H323_connect_time = 28;
	/** H323-disconnect-time 29*/
	public static final int H323_disconnect_time = 29;
	/** H323-disconnect-cause 30*/
	public static final int H323_disconnect_cause = 30;
	/** H323-voice-quality 31*/
	public static final int H323_voice_quality = 31;
	/** H323-gw-id 33*/
	public static final int H323_gw_id = 33;
	/** H323-incoming-conf-id = 35*/
	public static final int H323_incoming_conf_id = 35;
	/** H323-credit-amount 101*/
	public static final int H323_credit_amount = 101;
	/** H323-credit-time 102*/
	public static final int H323_credit_time = 102;
	/** H323-return-code 103*/
	public static final int H323_return_code = 103;
	/** H323-prompt-id 104*/
	public static final int H323_prompt_id = 104;
	/** H323-time-and-day 105*/
	public static final int H323_time_and_day = 105;
	/** H323-redirect-number 106*/
	public static final int H323_redirect_number = 106;
	/** H323-preferred-lang 107*/
	public static final int H323_preferred_lang = 107;
	/** H323-redirect-ip-address 108*/
	public static final int H323_redirect_ip_address = 108;
	/** H323-billing-model 109*/
	public static final int H323_billing_model = 109;
	/** H323-currency-type 110*/
	public static final int H323_currency_type = 110;
}
