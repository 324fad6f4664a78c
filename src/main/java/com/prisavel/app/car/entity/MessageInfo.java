/*
 * Message entity, kept as a DBEntity and passed between components as a Parcelable. Identity rests
 * on CMessageId alone. A new message defaults to UnRead and Unknown. writeToParcel and
 * createFromParcel must keep the same order: id, title, content, time in milliseconds, device
 * code, business id, state name and licence number. owner and messageType are not parceled, so a
 * message rebuilt from a parcel has a null owner and the Unknown type.
 */
package com.prisavel.app.car.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MessageInfo extends DBEntity implements Parcelable {
	private String CMessageId;
	private String CTitle;
	private String CCnt;
	private Date TCrtTm;
	/**
	 * New instances start as UnRead, but a message read from a parcel whose state was null comes
	 * back with a null state rather than this default.
	 */
	private MessageInfoState messageState = MessageInfoState.UnRead;
	private MessageInfoType messageType = MessageInfoType.Unknown;
	private String CBusinessId;
	private String CDevCde;
	private String CLcnNo;

	private String owner;

	public String getCMessageId() {
		return CMessageId;
	}

	public void setCMessageId(String cMessageId) {
		CMessageId = cMessageId;
	}

	public String getCTitle() {
		return CTitle;
	}

	public void setCTitle(String cTitle) {
		CTitle = cTitle;
	}

	public String getCCnt() {
		return CCnt;
	}

	public void setCCnt(String cCnt) {
		CCnt = cCnt;
	}

	public Date getTCrtTm() {
		return TCrtTm;
	}

	public void setTCrtTm(Date tCrtTm) {
		TCrtTm = tCrtTm;
	}

	public String getCBusinessId() {
		return CBusinessId;
	}

	public void setCBusinessId(String CBusinessId) {
		this.CBusinessId = CBusinessId;
	}

	public MessageInfoState getMessageState() {
		return messageState;
	}

	public void setMessageState(MessageInfoState messageState) {
		this.messageState = messageState;
	}

	public MessageInfoType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageInfoType messageType) {
		this.messageType = messageType;
	}


	public String getOwner() {
		return owner;
	}


	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getCDevCde() {
		return CDevCde;
	}

	public void setCDevCde(String cDevCde) {
		CDevCde = cDevCde;
	}

	public String getCLcnNo() {
		return CLcnNo;
	}

	public void setCLcnNo(String CLcnNo) {
		this.CLcnNo = CLcnNo;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only CMessageId, to match equals; two messages with the same id collapse
		// into one entry in a set.
		result = prime * result
				+ ((CMessageId == null) ? 0 : CMessageId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (getClass() != obj.getClass()) {
			result = false;
		} else {
			MessageInfo other = (MessageInfo) obj;
			if (CMessageId == null) {
				if (other.CMessageId != null) {
					result = false;
				}
			} else if (!CMessageId.equals(other.CMessageId)) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(CMessageId);
		dest.writeString(CTitle);
		dest.writeString(CCnt);
		// getTime() is called directly on TCrtTm, so the creation time must be set before
		// parceling; the reader rebuilds it as a new Date from the millisecond value.
		dest.writeLong(TCrtTm.getTime());
		dest.writeString(CDevCde);
		dest.writeString(CBusinessId);
		// A null state is written as an empty string, which the reader maps back to null.
		dest.writeString(messageState == null ? "" : messageState.toString());
		dest.writeString(CLcnNo);
	}

	public static final Parcelable.Creator<MessageInfo> CREATOR = new Parcelable.Creator<MessageInfo>() {
		public MessageInfo createFromParcel(Parcel in) {
			MessageInfo message = new MessageInfo();
			message.setCMessageId(in.readString());
			message.setCTitle(in.readString());
			message.setCCnt(in.readString());
			message.setTCrtTm(new Date(in.readLong()));
			message.setCDevCde(in.readString());
			message.setCBusinessId(in.readString());
			String state = in.readString();
			// valueOf needs the exact constant name that toString wrote; any other text throws
			// IllegalArgumentException.
			message.setMessageState(state == null || state.length() == 0 ? null
					: MessageInfoState.valueOf(state));
			message.setCLcnNo(in.readString());
			return message;
		}

		@Override
		public MessageInfo[] newArray(int size) {
			return new MessageInfo[size];
		}
	};
}
