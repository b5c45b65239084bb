/*
 * Holds the byte codes shared by the configuration code: parameter identifiers, command codes,
 * firmware-transfer command pairs and four special values. The class has only static constants and
 * no behaviour, so code that reads or writes a device parameter or builds a command can refer to
 * these numbers by name.
 */
package ru.dalnovan.tklsconf;

public class TKLSConfigConst {
	/**
	 * Parameter identifiers run without gaps from 0 to 38, and each value is used once, so all of
	 * them fit a table with 39 slots.
	 */
	public final static byte PARAM_ADDRESS_LLS = 0;
	public final static byte PARAM_PROTOCOL = 1;
	public final static byte PARAM_BAUDRATE = 2;
	public final static byte PARAM_FULL_TANK = 3;
	public final static byte PARAM_EMPTY_TANK = 4;
	public final static byte PARAM_TIME_AVERAGING = 5;
	public final static byte PARAM_FLAGS = 6;
	public final static byte PARAM_TEMPERATURE = 7;
	public static final byte PARAM_RAW_FREQ = 8;
	public static final byte PARAM_LEVEL_LLS = 9;
	public static final byte PARAM_PROC_ID = 10;
	public static final byte PARAM_VERSION_FW = 11;
	public static final byte PARAM_SERIAL_NUM = 12;
	public static final byte PARAM_STATUS_DEV = 13;
	public static final byte PARAM_AVERAGING_TYPE = 14;
	public final static byte PARAM_ACC = 15;
	public static final byte PARAM_FREQ_FULL_TANK = 16;
	public static final byte PARAM_FREQ_EMPTY_TANK = 17;
	public static final byte PARAM_PASS_BT = 18;
	public static final byte PARAM_FW_UPDATE = 19;
	public static final byte PARAM_NOT_COMP = 20;
	public static final byte PARAM_DEV_FLAGS = 21;
	public static final byte PARAM_RAW_FREQ_AVER = 22;
	public static final byte PARAM_BT_POWER = 23;
	public static final byte PARAM_TERM_COMP_ACTIVATE = 24;
	public static final byte PARAM_ACC_ANGLE = 25;
	public static final byte PARAM_OUT_FORMAT = 26;// формат и код ошибки "шахта"
	public static final byte PARAM_ERR_CODES = 27;// Коды ошибок (расширенные)
	public static final byte PARAM_BT_FW_MODE  = 28;// режим обновления прошивкм bt модуля
	public static final byte PARAM_COUNT_IMP  = 29;// количество течек по импульсам
	public static final byte PARAM_ROLL  = 30;
	public static final byte PARAM_TANGAGE  = 31;
	public static final byte PARAM_OUT_FREQ  = 32;
	public static final byte PARAM_CALIBR_INCLINOMETER  = 33;
	public static final byte PARAM_TYPE_OUT_FREQ_MODE  = 34;
	public static final byte PARAM_RANGE_OUT  = 35;
	public static final byte PARAM_AUTOTARE  = 36;
	public static final byte PARAM_STATUS_AUTOTARE = 37;
	public static final byte PARAM_PERFOMANCE_COUNT = 38;
	
	/**
	 * Command codes are written as negative numbers because Java bytes are signed, and the hex in
	 * each comment is the same bit pattern: -2 is 0xFE and -17 is 0xEF. The codes step down by one
	 * with no gaps.
	 */
	public final static byte CMD_UPDATE_DEV = -2; // 0xFE	
	public final static byte CMD_FIND_DEV = -3; // 0xFD   
	public final static byte CMD_WRITE_CONF = -4;// 0xFC      	
	public final static byte CMD_READ_CONF = -5;// 0xFB	
	public final static byte CMD_READ_LOG = -6;// 0xFA
	public final static byte CMD_CLEAR_LOG = -7;// 0xF9
	public final static byte CMD_READ_TARE_TABLE = -8; // 0xF8
	public final static byte CMD_WRITE_TARE_TABLE = -9; // 0xF7
	public final static byte CMD_AUTORIZ_BT = -10;// 0xF6
	public final static byte CMD_READ_WITH_PASS = -11;// 0xF5
	public final static byte CMD_WRITE_WITH_PASS = -12;// 0xF4
	public final static byte CMD_WRITE_TARE_TABLE_P = -13;// 0xF3
	public final static byte CMD_CLEAR_LOG_P = -14;// 0xF2
	public final static byte CMD_GET_HACH_PASS = -15;// 0xF1 // получить хэш пароля
	public final static byte CMD_CLR_PASS = -16;// 0xF0 // сбросить пароль
	public final static byte CMD_READ_CELL_AUTOTARE = -17;// 0xEF 
	
	 /**
	  * Firmware commands come in info and piece pairs for the release, beta and alfa builds, and
	  * in each pair the piece code is the info code plus 4 (2 and 6, 3 and 7, 22 and 26).
	  */
	 public final static byte CMD_INFO_RELEASE_FW = (byte) 2; // прошивка, считывание инфо
	 public final static byte CMD_PIECE_RELEASE_FW = (byte) 6;  
	 
	 public final static byte CMD_INFO_BETA_FW = (byte) 3; // beta прошивка, считывание инфо
	 public final static byte CMD_PIECE_BETA_FW = (byte) 7;  
	 
	 public final static byte CMD_INFO_ALFA_FW = (byte) 22; // alfa прошивка, считывание инфо
	 public final static byte CMD_PIECE_ALFA_FW = (byte) 26;  
	 	
	/**
	 * These four values are the bytes from -127 up to -124, so none of them collides with the
	 * non-negative parameter codes or with the command codes from -2 to -17.
	 */
	public final static byte ACC_DONT_WORK = -124;
	public final static byte OUTSIDE_IN_RANGE = -125;
	public final static byte BOUNCE_TUBE = -126;
	public final static byte KZ_TUBE = -127;
	
		
}
