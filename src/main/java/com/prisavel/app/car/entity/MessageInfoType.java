/*
 * Lists the message types, each with the string code used to store it. parse maps a code back to
 * its type, and any unlisted or null code gives Unknown; for example, "12" gives FailureAlert and
 * "99" gives Unknown. The two array helpers group the types for callers that filter by type.
 */
package com.prisavel.app.car.entity;

public enum MessageInfoType {
	
	Notification("1"),
	BindApply("5"),
	ApplyVerify("6"),
	UnBindNotice("7"),
	ServiceReply("8"),
	MaintenanceAlert("11"),
	FailureAlert("12"),
	TerminalException("21"),
	SafetyAlert("22"),
	Other("23"),
	Unknown("0");
	
	private String code;
	
	private MessageInfoType(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}

	public static MessageInfoType parse(String code) {
		
		return 			"1".equals(code) ? Notification :
						"5".equals(code) ? BindApply :
						"6".equals(code) ? ApplyVerify :
						"7".equals(code) ? UnBindNotice :
						"8".equals(code) ? ServiceReply :
						"11".equals(code) ? MaintenanceAlert :
						"12".equals(code) ? FailureAlert :
						"21".equals(code) ? TerminalException :
						"22".equals(code) ? SafetyAlert :
						"23".equals(code) ? Other : Unknown;
		
	}

	/**
	 * Leaves out MaintenanceAlert, FailureAlert, TerminalException, SafetyAlert and Unknown; each
	 * call builds a new array, so callers may change it freely.
	 */
	public static MessageInfoType[] getOtherTypes() {
		return new MessageInfoType[]{
				Notification,
				BindApply,
				ApplyVerify,
				UnBindNotice,
				ServiceReply,
				Other
		};
	}

	/**
	 * Includes every type except MaintenanceAlert and FailureAlert, listing the two status alerts
	 * first.
	 */
	public static MessageInfoType[] getStateMsgType() {
		return new MessageInfoType[] {
				TerminalException,
				SafetyAlert,
				Notification ,
				BindApply  ,
				ApplyVerify  ,
				UnBindNotice  ,
				ServiceReply  ,
				Other   ,
				Unknown  };
	}
	
}
