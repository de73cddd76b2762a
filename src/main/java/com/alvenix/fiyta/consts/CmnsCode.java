package com.alvenix.fiyta.consts;

/**
 * cmns CODE
 */
public class CmnsCode {
    // success
    public static final int ACCEPTED = 0;
    // unacceptable protocol version
    public static final int UNACCEPTABLE_PROTOCOL_VERSION = 1;
    // identifier rejected
    public static final int IDENTIFIER_REJECTED = 2;
    // server unavailable
    public static final int SERVER_UNAVAILABLE = 3;
    // invalid username or password
    public static final int INVALID_USER_OR_PASSWORD = 4;
    // not authorized - expired
    public static final int NOT_AUTHORIZED_EXPIRED = 5;
    // not authorized - illegal
    public static final int NOT_AUTHORIZED_ILLEGAL = 6;

    // account center error
    public static final int ACCOUNT_CENTER_ERR = 7;
    // no asscount center for the appkey
    public static final int NO_ACCOUNT_CENTER_FOR_APPKEY = 8;
    // duplicate imei or uuid
    public static final int DUPLICATE_IMEI_OR_UUID = 9;

    // sid center error
    public static final int SID_CENTER_ERR = 10;
    // client id imei illegal
    public static final int CLIENTID_IMEI_ILLEGAL = 11;
    // client id length illegal
    public static final int CLIENTID_LENGTH_ILLEGAL = 12;
    // clientId is null
    public static final int CLIENTID_ISNULL = 13;
    // password is null
    public static final int PASSWORD_ISNULL = 14;
    // username is null
    public static final int USERNAME_ISNULL = 15;
    // username illegal
    public static final int USERNAME_ILLEGAL = 16;
    // username length illegal
    public static final int USERNAME_LENGTH_ILLEGAL = 17;
    // uuid illegal
    public static final int UUID_ILLEGAL = 18;
    // uuid center error
    public static final int UUID_CENTER_ERR = 19;
    // appkey illegal
    public static final int APPKEY_ILLEGAL = 20;
    // db redis error
    public static final int DB_REDIS_ERR = 21;
    // empty device info
    public static final int EMPTY_DEVICE_INFO = 22;
    //cert illegal
    public static final int CERT_ILLEGAL = 23;
    //invalid connection
    public static final int INVALID_CONNECTION = 24;
    //connection not acknowledged
    public static final int CONNECTION_NOT_CONACK = 25;
    //closed by client
    public static final int CLOSED_BY_CLIENT = 26;
    //closed by single sign on
    public static final int CLOSED_BY_SINGLESIGNON = 27;
    //client no respone
    public static final int CLIENT_NO_RESPONE = 28;
    //packagename illegal
    public static final int PACKAGENAME_ILLEGAL = 29;
    //secret not exist
    public static final int SECRET_NOT_EXIST = 30;
    //sign timestamp err
    public static final int SIGN_TIMER_ILLEGAL = 31;
    //sign illegal
    public static final int SIGN_ILLEGAL = 32;

}
