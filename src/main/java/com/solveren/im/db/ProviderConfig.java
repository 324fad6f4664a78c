package com.solveren.im.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderConfig {
    public static final int NUMBER = 5;
	/**
	 * Declared long, so comparisons and arithmetic against it are done in long; the value
	 * 100000000 itself would also fit in an int.
	 */
	public static final long MAX_MESG_INDEX = 100000000;// 最大消息索引
	public static final long MAX_NEWMESG_COUNT = 10000;// 新消息最大数量

    /**
     * 消息相关字段配置
     * 
     */
    public static class SEIMMessageConfig implements BaseColumns {
        /**
         * These names are inherited by both SEIMFriendsMessageConfig and
         * SEIMDiscussionMessageConfig, so renaming one changes that column in both message tables
         * at once.
         */
        public static final String CM_TYPE = "cm_type";
        public static final String CM_BODY = "cm_body";
        public static final String CM_JID = "cm_jid";
        public static final String CM_SUBJECT = "cm_subject";
        public static final String CM_PACKET_ID = "cm_packetid";
        public static final String CM_DIRECTION = "cm_direction";
        public static final String CM_USER_JID = "cm_user_jid";
        public static final String CM_OWNER = "cm_owner";
        public static final String CM_CATEGORY = "cm_category";
        public static final String CM_STATUS = "cm_status";
        public static final String CM_DELIVERY_STATUS = "cm_delivery_status";
        public static final String CM_SENT_STATUS = "cm_sent_status";
        /**
         * Not every column string follows the cm_ prefix of its constant (receivetime, sendtime,
         * extra_text, inviteType), so queries must use the constant rather than a name derived
         * from it.
         */
        public static final String CM_RECEIVE_TIME = "receivetime";
        public static final String CM_SEND_TIME = "sendtime";
        public static final String CM_TEXT = "extra_text";
        public static final String CM_INVITE_TYPE = "inviteType";
        public static final String CM_FRIEND_NICK_NAME = "friendNickName";
        public static final String CM_INVITE_EXTRA = "invite_extra";
        public static final String CM_INVITE_STATUS = "inviteStatus";
        public static final String CM_EXTRA = "extra";
        public static final String CM_INVITE_TIMESTAMP = "invite_timestamp";
        public static final String CM_REMOVE = "remove";
        public static final String UNREAD = "unread";
        /**
         * The file_ columns sit in the same column set as the message text, so an attachment's
         * name, paths, keys, sizes and status are stored on the message row itself.
         */
        public static final String FILE_NAME = "file_name";
        public static final String FILE_PATH = "file_path";
        public static final String FILE_DATE = "file_date";
        public static final String FILE_KEY = "file_key";
        public static final String FILE_KEY2 = "file_key2";
        public static final String FILE_HASH = "file_hash";
        public static final String FILE_MIME_TYPE = "file_mimeType";
        public static final String FILE_OFFLINE = "file_offline";
        public static final String FILE_STATUS = "file_status";
        public static final String FILE_DESC = "file_desc";
        public static final String FILE_DOWNLOAD_URL = "file_downloadURLL";
        public static final String FILE_UPLOAD_URL = "file_uploadURL";
        public static final String FILE_LOCAL_PATH = "file_fileLocalPath";
        public static final String FILE_THUMBNAIL_LOCAL_PATH = "file_thumbnail_fileLocalPath";
        public static final String FILE_THUMBNAIL_SIZE = "file_thumbnailSize";
        public static final String FILE_FILE_SIZE = "file_fileSize";
        public static final String FILE_ERROR_INFO = "file_errorInfo";
        public static final String FILE_CREATE_THUMBNAIL = "file_createThumbnail";
        /**
         * Five generic columns with no meaning fixed by this class; what each holds is decided by
         * the code that writes the rows.
         */
        public static final String PARAM_1 = "param_1";
        public static final String PARAM_2 = "param_2";
        public static final String PARAM_3 = "param_3";
        public static final String PARAM_4 = "param_4";
        public static final String PARAM_5 = "param_5";
    }

    /**
     * 单聊消息表
     * 
     */
    public static class SEIMFriendsMessageConfig extends SEIMMessageConfig
            implements BaseColumns {
        /**
         * ContentProvider的Authority，请配置应用包名+Provider的类名。例如
         * <p>
         * application + package + ".provider.ChatMessageProvider";
         */

        public static final String CHAT_MESSAGE_AUTHORITY = "com.prisavel.app.car.provider.ChatMessageProvider";

        /**
         * 数据库表名
         */
        public static final String CHAT_MESSAGE_TABLE_NAME = "friends_message";

        /** Uri for the friends_message table in ChatMessageProvider */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + CHAT_MESSAGE_AUTHORITY + "/" + CHAT_MESSAGE_TABLE_NAME);
        public static final Uri CONTENT_URI_OFFSET = Uri.parse("content://"
                + CHAT_MESSAGE_AUTHORITY + "/" + CHAT_MESSAGE_TABLE_NAME
                + "/getScrollData");
        public static final Uri CONTENT_URI_COUNT = Uri.parse("content://"
                + CHAT_MESSAGE_AUTHORITY + "/" + CHAT_MESSAGE_TABLE_NAME
                + "/getCount");
        public static final Uri CONTENT_URI_STATUS = Uri.parse("content://"
                + CHAT_MESSAGE_AUTHORITY + "/" + CHAT_MESSAGE_TABLE_NAME
                + "/status");
        public static final Uri CONTENT_URI_CONDITION = Uri.parse("content://"
                + CHAT_MESSAGE_AUTHORITY + "/" + CHAT_MESSAGE_TABLE_NAME
                + "/condition");
        /**
         * Only the friend-message table has a category URI; SEIMDiscussionMessageConfig defines no
         * CONTENT_URI_CATEGORY and does not inherit this one, since it extends SEIMMessageConfig
         * directly.
         */
        public static final Uri CONTENT_URI_CATEGORY = Uri.parse("content://"
                + CHAT_MESSAGE_AUTHORITY + "/" + CHAT_MESSAGE_TABLE_NAME
                + "/category");

        /** MIME type of a single chat message. */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.solveren" + "." + CHAT_MESSAGE_TABLE_NAME;
        /** MIME type used for browsing the chat message. */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.solveren" + "." + CHAT_MESSAGE_TABLE_NAME;

        /**
         * Builds a URI that points to a specific row.
         * 
         * @param id
         *            记录标识
         * @param notify
         *            true to send a notification
         * @return the URI
         */
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + CHAT_MESSAGE_AUTHORITY + "/"
                    + CHAT_MESSAGE_TABLE_NAME + "/" + id + "?notify=" + notify);
        }

        /**
         * 根据主表的URI构造字段的URI
         * 
         * @param baseUri
         *            主表URI
         * @param field
         *            子表字段
         * @return 子表字段URI
         */
        public static Uri getUriFor(Uri baseUri, String field) {
            // Adds field as one more path on whatever baseUri is given; for example CONTENT_URI
            // with "status" yields .../friends_message/status, the same value as
            // CONTENT_URI_STATUS.
            return Uri.withAppendedPath(baseUri, field);
        }

        /**
         * 根据本表主表的URI构造字段的URI,仅供本表使用
         * 
         * @param field
         *            本表字段
         * @return 本表字段URI
         */
        public static Uri getUriFor(String field) {
            // Bound to this class's CONTENT_URI, so every result lies under the friends_message
            // table whatever field is passed.
            return getUriFor(CONTENT_URI, field);
        }
    }

    /**
     * 群组消息表
     */
    public static class SEIMDiscussionMessageConfig extends SEIMMessageConfig
            implements BaseColumns {
        /**
         * A different authority from CHAT_MESSAGE_AUTHORITY, so discussion messages resolve to
         * another provider even though both message tables share one column set; this string has
         * to match the authority that provider is registered under.
         */
        public static final String DISCUSSION_MESSAGE_AUTHORITY = "com.prisavel.app.car.provider.DicussionMessageProvider";

        /**
         * 数据库表名
         */
        public static final String DISCUSSION_MESSAGE_TABLE_NAME = "discussion_message";

        /**
         * Same string as SEIMDiscussionConfig.DIS_ROOM_NAME, so a message row and a discussion row
         * carry the room name under one column name.
         */
        public static final String CM_DISCUSSION_ROOM_NAME = "roomName";

        /**
         * Same column string as SEIMDiscussionConfig.DIS_IS_PERSISTENT, repeated on each
         * discussion message row.
         */
        public static final String CM_DISCUSSION_IS_PERSISTENT = "isPersistent";
        /** Uri for the dicussion message table in DicussionMessageProvider */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + DISCUSSION_MESSAGE_AUTHORITY + "/"
                + DISCUSSION_MESSAGE_TABLE_NAME);
        /**
         * Same suffixes as the friend-message variants (getScrollData, getCount, status,
         * condition) but under the discussion authority and discussion_message table.
         */
        public static final Uri CONTENT_URI_OFFSET = Uri.parse("content://"
                + DISCUSSION_MESSAGE_AUTHORITY + "/"
                + DISCUSSION_MESSAGE_TABLE_NAME + "/getScrollData");
        public static final Uri CONTENT_URI_COUNT = Uri.parse("content://"
                + DISCUSSION_MESSAGE_AUTHORITY + "/"
                + DISCUSSION_MESSAGE_TABLE_NAME + "/getCount");
        public static final Uri CONTENT_URI_STATUS = Uri.parse("content://"
                + DISCUSSION_MESSAGE_AUTHORITY + "/"
                + DISCUSSION_MESSAGE_TABLE_NAME + "/status");
        public static final Uri CONTENT_URI_CONDITION = Uri.parse("content://"
                + DISCUSSION_MESSAGE_AUTHORITY + "/"
                + DISCUSSION_MESSAGE_TABLE_NAME + "/condition");

        /** MIME type of a single discussion message. */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.solveren" + "." + DISCUSSION_MESSAGE_TABLE_NAME;
        /** MIME type used for browsing the discussion message. */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.solveren" + "." + DISCUSSION_MESSAGE_TABLE_NAME;

        /**
         * Builds a URI that points to a specific row.
         * 
         * @param id
         *            记录标识
         * @param notify
         *            true to send a notification
         * @return the URI
         */
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + DISCUSSION_MESSAGE_AUTHORITY + "/"
                    + DISCUSSION_MESSAGE_TABLE_NAME + "/" + id + "?notify="
                    + notify);
        }

        /**
         * 根据主表的URI构造字段的URI
         * 
         * @param baseUri
         *            主表URI
         * @param field
         *            子表字段
         * @return 子表字段URI
         */
        public static Uri getUriFor(Uri baseUri, String field) {
            // Identical to the friend-message version; kept per class so each table can be used
            // without referring to another class.
            return Uri.withAppendedPath(baseUri, field);
        }

        /**
         * 根据本表主表的URI构造字段的URI,仅供本表使用
         * 
         * @param field
         *            本表字段
         * @return 本表字段URI
         */
        public static Uri getUriFor(String field) {
            // Resolves against this class's own CONTENT_URI, so the result lies under
            // discussion_message, not friends_message.
            return getUriFor(CONTENT_URI, field);
        }
    }

    /**
     * 群组信息表
     */
    public static class SEIMDiscussionConfig implements BaseColumns {
        /**
         * Third separate authority; discussion records are served by their own provider, apart
         * from both message providers.
         */
        public static final String DISCUSSION_AUTHORITY = "com.prisavel.app.car.provider.DiscussionProvider";

        /**
         * 数据库表名
         */
        public static final String DISCUSSION_TABLE_NAME = "discussion";

        /**
         * Same string as SEIMDiscussionMemberInfoConfig.DMEMBER_ROOM_ID, so discussion rows and
         * member rows store the room identifier under one column name.
         */
        public static final String DIS_ROOM_ID = "roomId";

        public static final String DIS_ROOM_NAME = "roomName";

        public static final String DIS_ROOM_AVATAR = "roomAvatar";

        public static final String DIS_ROOM_OWNER = "roomOwner";

        public static final String DIS_ROOM_TIME = "roomTime";

        public static final String DIS_ROOM_TYPE = "roomType";

        public static final String DIS_DESCRIPTION = "description";

        public static final String DIS_MEMBERSCOUNT = "membersCount";

        public static final String DIS_OCCUPANTSCOUNT = "occupantsCount";

        public static final String DIS_IS_PASSWORDPROTECTED = "isPasswordProtected";

        public static final String DIS_SUBJECT = "subject";

        public static final String DIS_IS_MEMBERSONLY = "isMembersOnly";

        public static final String DIS_IS_NONANONYMOUS = "isNonanonymous";

        public static final String DIS_IS_PERSISTENT = "isPersistent";
        /** Uri for the discussion table in DiscussionProvider */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + DISCUSSION_AUTHORITY + "/" + DISCUSSION_TABLE_NAME);
        /** MIME type of a single discussion. */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.solveren" + "." + DISCUSSION_TABLE_NAME;
        /** MIME type used for browsing the discussions. */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.solveren" + "." + DISCUSSION_TABLE_NAME;

        /**
         * Builds a URI that points to a specific row.
         * 
         * @param id
         *            记录标识
         * @param notify
         *            true to send a notification
         * @return the URI
         */
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + DISCUSSION_AUTHORITY + "/"
                    + DISCUSSION_TABLE_NAME + "/" + id + "?notify=" + notify);
        }

        /**
         * 根据主表的URI构造字段的URI
         * 
         * @param baseUri
         *            主表URI
         * @param field
         *            子表字段
         * @return 子表字段URI
         */
        public static Uri getUriFor(Uri baseUri, String field) {
            // Appends field as one further path on baseUri; which paths mean anything depends on
            // the provider behind that URI.
            return Uri.withAppendedPath(baseUri, field);
        }

        /**
         * 根据本表主表的URI构造字段的URI,仅供本表使用
         * 
         * @param field
         *            本表字段
         * @return 本表字段URI
         */
        public static Uri getUriFor(String field) {
            // Always uses the discussion table's CONTENT_URI as base.
            return getUriFor(CONTENT_URI, field);
        }
    }

    /**
     * 群组成员表
     * 
     */
    public static class SEIMDiscussionMemberInfoConfig implements BaseColumns {
        /**
         * Fourth separate authority, for the member table; only CONTENT_URI and per-row URIs are
         * defined for it.
         */
        public static final String DISCUSSION_MEMBERINFO_AUTHORITY = "com.prisavel.app.car.provider.DicussionMemberInfoProvider";

        /**
         * Unlike the other column constants this names "rowid", which SQLite treats as a table's
         * implicit row key; it is a separate name from the inherited BaseColumns._ID ("_id").
         */
        public static final String DMEMBER_PRIMARY_ID = "rowid";

        public static final String DMEMBER_ROOM_ID = "roomId";

        /**
         * Same string as SEIMVCardConfig.VC_USER_JID, so member rows and vCard rows name the user
         * under one column.
         */
        public static final String DMEMBER_USER_JID = "userJid";

        /**
         * Same string as SEIMVCardConfig.VC_OWNER.
         */
        public static final String DMEMBER_OWNER = "owner";

        public static final String DMEMBER_USER_NAME = "userName";

        public static final String DMEMBER_USER_AVATAR_URL = "userAvatarUrl";

        public static final String DMEMBER_AFFILIATION = "affiliation";

        /**
         * 数据库表名
         */
        public static final String DISCUSSION_MEMBERINFO_TABLE_NAME = "discussion_memberinfo";
        /** Uri for the discussion_memberinfo table in DicussionMemberInfoProvider */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + DISCUSSION_MEMBERINFO_AUTHORITY + "/"
                        + DISCUSSION_MEMBERINFO_TABLE_NAME);
        /** MIME type of a single discussion member. */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.solveren" + "." + DISCUSSION_MEMBERINFO_TABLE_NAME;
        /** MIME type used for browsing the discussion members. */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.solveren" + "." + DISCUSSION_MEMBERINFO_TABLE_NAME;

        /**
         * Builds a URI that points to a specific row.
         * 
         * @param id
         *            记录标识
         * @param notify
         *            true to send a notification
         * @return the URI
         */
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + DISCUSSION_MEMBERINFO_AUTHORITY
                    + "/" + DISCUSSION_MEMBERINFO_TABLE_NAME + "/" + id
                    + "?notify=" + notify);
        }

        /**
         * 根据主表的URI构造字段的URI
         * 
         * @param baseUri
         *            主表URI
         * @param field
         *            子表字段
         * @return 子表字段URI
         */
        public static Uri getUriFor(Uri baseUri, String field) {
            // Same path-appending helper as the other table classes, taking an explicit base URI.
            return Uri.withAppendedPath(baseUri, field);
        }

        /**
         * 根据本表主表的URI构造字段的URI,仅供本表使用
         * 
         * @param field
         *            本表字段
         * @return 本表字段URI
         */
        public static Uri getUriFor(String field) {
            // Uses the member table's CONTENT_URI as base, so results lie under
            // discussion_memberinfo.
            return getUriFor(CONTENT_URI, field);
        }
    }

    /**
     * 名片表
     * 
     */
    public static class SEIMVCardConfig implements BaseColumns {
        /**
         * Fifth separate authority, for vCard records; like the discussion and member tables, it
         * has only CONTENT_URI and per-row URIs.
         */
        public static final String VCARD_AUTHORITY = "com.prisavel.app.car.provider.VCardProvider";

        /**
         * Same column string as DMEMBER_USER_JID in the member table.
         */
        public static final String VC_USER_JID = "userJid";

        public static final String VC_FIRST_NAME = "firstName";

        public static final String VC_MIDDLE_NAME = "middleName";

        public static final String VC_LAST_NAME = "lastName";

        public static final String VC_NICK_NAME = "nickName";

        public static final String VC_BDAY = "bday";

        public static final String VC_MOBILE = "mobile";

        public static final String VC_EMAIL_HOME = "emailHome";

        public static final String VC_EMAIL_WORK = "emailWork";

        public static final String VC_URL = "url";

        public static final String VC_AVATAR_URL = "avatarUrl";

        public static final String VC_SEX = "sex";

        public static final String VC_TITLE = "title";

        public static final String VC_DESC = "desc";

        /**
         * Same column string as DMEMBER_OWNER in the member table.
         */
        public static final String VC_OWNER = "owner";

        /**
         * 数据库表名
         */
        public static final String VCARD_TABLE_NAME = "vcard";

        /** Uri for the vcard table in VCardProvider */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + VCARD_AUTHORITY + "/" + VCARD_TABLE_NAME);

        /** MIME type of a single vcard. */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.solveren" + "." + VCARD_TABLE_NAME;
        /** MIME type used for browsing the vcards. */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.solveren" + "." + VCARD_TABLE_NAME;

        /**
         * Builds a URI that points to a specific row.
         * 
         * @param id
         *            记录标识
         * @param notify
         *            true to send a notification
         * @return the URI
         */
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + VCARD_AUTHORITY + "/"
                    + VCARD_TABLE_NAME + "/" + id + "?notify=" + notify);
        }

        /**
         * 根据主表的URI构造字段的URI
         * 
         * @param baseUri
         *            主表URI
         * @param field
         *            子表字段
         * @return 子表字段URI
         */
        public static Uri getUriFor(Uri baseUri, String field) {
            // Appends field as one further path on the given base URI, the same as in the other
            // table classes.
            return Uri.withAppendedPath(baseUri, field);
        }

        /**
         * 根据本表主表的URI构造字段的URI,仅供本表使用
         * 
         * @param field
         *            本表字段
         * @return 本表字段URI
         */
        public static Uri getUriFor(String field) {
            // Always uses the vCard table's CONTENT_URI as base, so results lie under the vcard
            // table.
            return getUriFor(CONTENT_URI, field);
        }
    }
}
