/*
 * Holds fixed byte frames and static helpers that build, checksum, split and print them. In the
 * complete outgoing frames, byte 0 is 0x55, byte 1 is the frame size minus 3, and the last byte is
 * 256 minus the sum of bytes 1 through second-last, as setChecksum computes. The firmware builders
 * read HomeActivity.MODEL_PREFERENCE to choose between the base frames and the "2" frames.
 * checkForMultiplePackets, getFirstPacketFromData and getRemainingPackets work together to split a
 * buffer of 0xFF 0x55 frames, keeping the first frame's length in
 * HomeActivity.theActivity.firstPacketLength.
 */
package com.zalnedex.android.kickstart.util;

import android.util.Log;

import com.zalnedex.android.kickstart.HomeActivity;

public class HexUtil {

    /**
     * An incoming frame. Its checksum covers only the bytes after the 0xFF 0x55 pair:
     * 0x04+0x41+0x43 = 0x88, and 0x100-0x88 = 0x78. setChecksum starts at index 1, so it would not
     * produce this value.
     */
    public static final byte[] ACK_FROM_DOCK =		    new byte[] {(byte) 0xFF, 0x55, 0x04, 0x00, 0x41, 0x00, 0x43, 0x78};
    /**
     * ACK_FROM_DOCK followed by a second frame whose 0xFF 0x55 starts at index 8, all in one
     * buffer. checkForMultiplePackets returns true on this input.
     */
    public static final byte[] BAD_PACKET_1 =			new byte[] {(byte) 0xFF, 0x55, 0x04, 0x00, 0x41, 0x00, 0x43, 0x78, (byte) 0xFF, 0x55, 0x06, 0x00, 0x42, 0x00, 0x00, (byte) 0x92, 0x01, 0x25};
    /**
     * Three 28-byte frames placed back to back, with headers at indexes 0, 28 and 56. Each has a
     * length byte of 0x18 (28 minus 4) and an 18-byte zero payload.
     */
    public static final byte[] BAD_PACKET_2 =           new byte[] {(byte) 0xFF, 0x55, 0x18, 0x00, 0x42, 0x00, 0x00, (byte) 0x90, 0x04,
            	                                                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x12,
            	                                                                (byte) 0xFF, 0x55, 0x18, 0x00, 0x42, 0x00, 0x00, (byte) 0x90, 0x05,
            	                                                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x11,
            	                                                                (byte) 0xFF, 0x55, 0x18, 0x00, 0x42, 0x00, 0x00, (byte) 0x90, 0x06,
	                                                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x10};
    /**
     * Complete frames that differ only in the command byte at index 8 and the checksum after it.
     * For REQUEST_TREBLE, bytes 1 to 8 sum to 141, and 256-141 = 115 = 0x73.
     */
    public static final byte[] REQUEST_TREBLE =         new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x42, 0x73};
    public static final byte[] REQUEST_BASS =           new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x43, 0x72};
    public static final byte[] REQUEST_SPATIALIZATION = new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x4D, 0x68};
    public static final byte[] REQUEST_DEVICE_NAMES =   new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x50, 0x65};
    public static final byte[] REQUEST_DISCONNECT =     new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x13, (byte) 0xA2};
    public static final byte[] REQUEST_AUTO_CONNECT =   new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x52, 0x63};
    public static final byte[] REQUEST_FIRMWARE_RESET = new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x30, (byte) 0x85};
    public static final byte[] REQUEST_FIRMWARE_START = new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x31, (byte) 0x84};
    /**
     * These are headers only, with no payload or checksum; getFirmwareDataPacket and
     * getFirmwareEndPacket build on them. The data header's length byte 0xE5 is fixed and is never
     * recomputed.
     */
    public static final byte[] REQUEST_FIRMWARE_DATA =  new byte[] {0x55, (byte) 0xE5, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x32};
    public static final byte[] REQUEST_FIRMWARE_END =   new byte[] {0x55, 0x09, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x33};
    public static final byte[] REQUEST_FIRMWARE_VERSION = new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x74, 0x41};
    public static final byte[] REQUEST_HARDWARE_VERSION = new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x75, 0x40};
    public static final byte[] REQUEST_MODEL_NUMBER =   new byte[] {0x55, 0x07, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x76, 0x3F};
    /**
     * Templates whose value bytes and final checksum byte are zero. Because setChecksum writes
     * into the array it receives, checksums belong on a copy from getCopy, so the shared template
     * is never altered.
     */
    public static final byte[] SEND_TREBLE =            new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x02, 0x00, 0x00};
    public static final byte[] SEND_BASS =              new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x03, 0x00, 0x00};
    public static final byte[] SEND_FIFTY =             new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x04, 0x00, 0x00};
    public static final byte[] SEND_ONE_HUNDRED =       new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x05, 0x00, 0x00};
    public static final byte[] SEND_TWO_FIFTY =         new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x06, 0x00, 0x00};
    public static final byte[] SEND_FIVE_HUNDRED =      new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x07, 0x00, 0x00};
    public static final byte[] SEND_ONE_K =             new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x08, 0x00, 0x00};
    public static final byte[] SEND_FIVE_K =            new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x09, 0x00, 0x00};
    public static final byte[] SEND_TEN_K =             new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x0A, 0x00, 0x00};
    public static final byte[] SEND_SIXTEEN_K =         new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x0B, 0x00, 0x00};
    public static final byte[] SEND_SPATIALIZATION =    new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x0D, 0x00, 0x00};
    /**
     * This frame is 18 bytes long, so its length byte is 0x0F. Eight zero payload bytes sit
     * between command 0x11 and the checksum slot.
     */
    public static final byte[] SEND_DEVICE_ORDER =      new byte[] {0x55, 0x0F, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] SEND_AUTO_CONNECT =      new byte[] {0x55, 0x08, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x12, 0x00, 0x00};

    /**
     * The "2" frames put 0x5A 0xA5 0x01 after the same 8-byte header. Their length byte is 3
     * higher to match, for example 13 bytes give 0x0A. The three bytes sum to 0x100, so each
     * request's checksum is 3 lower than its base-family twin's.
     */
    public static final byte[] REQUEST_TREBLE2 =         new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x42, 0x70};
    public static final byte[] REQUEST_BASS2 =           new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x43, 0x6F};
    public static final byte[] REQUEST_SPATIALIZATION2 = new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x4D, 0x65};
    public static final byte[] REQUEST_DEVICE_NAMES2 =   new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x50, 0x62};
    public static final byte[] REQUEST_DISCONNECT2 =     new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x13, (byte) 0x9F};
    public static final byte[] REQUEST_AUTO_CONNECT2 =   new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x52, 0x60};
    public static final byte[] REQUEST_FIRMWARE_RESET2 = new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x30, (byte) 0x82};
    public static final byte[] REQUEST_FIRMWARE_START2 = new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x31, (byte) 0x81};
    public static final byte[] REQUEST_FIRMWARE_DATA2  = new byte[] {0x55, (byte) 0xE5, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x32};
    public static final byte[] REQUEST_FIRMWARE_END2   = new byte[] {0x55, 0x0C, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x33};
    public static final byte[] REQUEST_FIRMWARE_VERSION2 = new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x74, 0x3E};
    public static final byte[] REQUEST_HARDWARE_VERSION2 = new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x75, 0x3D};
    public static final byte[] REQUEST_MODEL_NUMBER2     = new byte[] {0x55, 0x0A, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x76, 0x3C};
    public static final byte[] SEND_TREBLE2              = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x02, 0x00, 0x00};
    public static final byte[] SEND_BASS2                = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x03, 0x00, 0x00};
    public static final byte[] SEND_FIFTY2               = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x04, 0x00, 0x00};
    public static final byte[] SEND_ONE_HUNDRED2         = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x05, 0x00, 0x00};
    public static final byte[] SEND_TWO_FIFTY2           = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x06, 0x00, 0x00};
    public static final byte[] SEND_FIVE_HUNDRED2        = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x07, 0x00, 0x00};
    public static final byte[] SEND_ONE_K2               = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x08, 0x00, 0x00};
    public static final byte[] SEND_FIVE_K2              = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x09, 0x00, 0x00};
    public static final byte[] SEND_TEN_K2               = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x0A, 0x00, 0x00};
    public static final byte[] SEND_SIXTEEN_K2           = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x0B, 0x00, 0x00};
    public static final byte[] SEND_SPATIALIZATION2      = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x0D, 0x00, 0x00};
    /**
     * This is the "2" twin of SEND_DEVICE_ORDER: 21 bytes long, with length byte 0x12.
     */
    public static final byte[] SEND_DEVICE_ORDER2        = new byte[] {0x55, 0x12, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0x00};
    public static final byte[] SEND_AUTO_CONNECT2        = new byte[] {0x55, 0x0B, 0x00, 0x43, 0x00, 0x00, 0x00, 0x01, 0x5A, (byte) 0xA5, 0x01, 0x12, 0x00,0x00};

    /**
     * The class has only static members, so it cannot be instantiated.
     */
    private HexUtil() {}

    /**
     * Copies the first length bytes into a new array and rewrites the length byte to match. It
     * throws if in is shorter than length.
     */
    public static byte[] truncateByteArray(byte[] in, int length) {
        byte[] out = new byte[length];

        for (int i = 0; i < length; i++) {
            out[i] = in[i];
        }

        // Keeps the size-minus-3 rule. For example, a 13-byte result gets 0x0A. The checksum byte
        // is not recomputed.
        out[1] = (byte) (length - 3);

        return out;
    }
    
    /**
     * Builds one firmware chunk: the model's data header, then up to 128 bytes of data starting at
     * offset, then one trailing byte. That byte stays 0 because no checksum is set here.
     */
    public static byte[] getFirmwareDataPacket(byte[] data, int offset, int length) {
    	byte[] returnData;    
    	// Both model strings select the 12-byte "2" header; every other model uses the 9-byte base
    	// header.
    	if(HomeActivity.MODEL_PREFERENCE.contains("41iK5BTL")||HomeActivity.MODEL_PREFERENCE.contains("41iK5BT2V2")){
    		// The size comes from length, not from the number of bytes actually copied. Space that
    		// data does not fill stays zero.
    		returnData = new byte[REQUEST_FIRMWARE_DATA2.length + length + 1];
    		for(int i = 0; i < REQUEST_FIRMWARE_DATA2.length; i++) returnData[i] = REQUEST_FIRMWARE_DATA2[i];
   	
    		int i = REQUEST_FIRMWARE_DATA2.length;
    		int j = 0;
    		// offset is a parameter copy, so the caller never sees it advance. For example, with
    		// 300 bytes of data and offset 256, the loop copies 44 bytes and stops at offset 300.
    		for(j = 0; (j < 128) && (offset < data.length); j++, offset++, i++) {
    			returnData[i] = data[offset]; 
    		}
    		if(HomeActivity.debug){
    			Log.e("Copying Data to Packet:", String.format("i: %d, j: %d, offset: %d, data.length: %d", i, j, offset, data.length));
    			// The loop has stopped at the end of data, which means this chunk holds the final
    			// bytes of the image.
    			if(offset == data.length) Log.e("Last packet copied.", "Stop here.");
    		}
    	}
    	else{
    		returnData = new byte[REQUEST_FIRMWARE_DATA.length + length + 1];
    		for(int i = 0; i < REQUEST_FIRMWARE_DATA.length; i++) returnData[i] = REQUEST_FIRMWARE_DATA[i];
   	
    		int i = REQUEST_FIRMWARE_DATA.length;
    		int j = 0;
    		for(j = 0; (j < 128) && (offset < data.length); j++, offset++, i++) {
    			returnData[i] = data[offset]; 
    		}
    		if(HomeActivity.debug){
    			Log.e("Copying Data to Packet:", String.format("i: %d, j: %d, offset: %d, data.length: %d", i, j, offset, data.length));
    			if(offset == data.length) Log.e("Last packet copied.", "Stop here.");
    		}
    	}	
    	return returnData;
    }
    
    /**
     * Builds the end frame: 12 bytes for base models or 15 for "2" models. It copies the matching
     * header, sets two model-specific bytes before the checksum slot, and then checksums the
     * result.
     */
    public static byte[] getFirmwareEndPacket() {
    	// Both arrays are allocated, but only one is returned. Each size is its header plus two
    	// value bytes plus a checksum, which matches length bytes 0x09 and 0x0C.
    	byte[] returnData = new byte[12];
    	byte[] returnData2 = new byte[15];
    	Log.e("Getting Firmware End Packet", "Firmware Done");
    	
    	if(HomeActivity.MODEL_PREFERENCE.contains("41iK5BTL")||HomeActivity.MODEL_PREFERENCE.contains("41iK5BT2V2")){
    		for(int i = 0; i < 12; i++) returnData2[i] = REQUEST_FIRMWARE_END2[i];
    	}
    	else{
    		for(int i = 0; i < 9; i++) returnData[i] = REQUEST_FIRMWARE_END[i];
    	}

    	// This sets the value bytes for the 41iK5BT2V2 model. The chain below never matches that
    	// model, so its final else writes into returnData, which is then discarded.
    	if(HomeActivity.MODEL_PREFERENCE.contains("41iK5BT2V2")){
    		returnData2[12] = 0x00;
    		returnData2[13] = (byte)0xF2;
    	}
    	// Only 40iK5BT2 and 41iK5BTL have their own branch here. Every other model falls through
    	// to the default values.
    	if(HomeActivity.MODEL_PREFERENCE.contains("40iK5BT2")) {
        	returnData[9] = 0x57;
        	returnData[10] = 0x6E;
        }
        else if(HomeActivity.MODEL_PREFERENCE.contains("41iK5BTL")) {
        	returnData2[12] = 0x00;
        	returnData2[13] = (byte)0xFA;
        }
        else {
        	// Worked example for the default case: bytes 1 to 10 sum to 329, and 256-329 = -73,
        	// which casts to 0xB7.
        	returnData[9] = 0x66;
        	returnData[10] = 0x63;
        }

    	// The model test matches the one used to copy the header, so the returned array is the one
    	// that holds the header.
    	if(HomeActivity.MODEL_PREFERENCE.contains("41iK5BTL")||HomeActivity.MODEL_PREFERENCE.contains("41iK5BT2V2")){
    		return setChecksum(returnData2);
    	}
    	else{
    		return setChecksum(returnData);
    	}
    }
    
    /*
     * Takes the data to be checked for repeating signals of 0xFF 0x55, as well as the length of the data
     * Returns true if FF 55 is repeated.
     */
    public static boolean checkForMultiplePackets(byte[] data, int length) {
    	// Returns true when a second 0xFF 0x55 header appears after the frame's own header.
    	boolean returnValue = false;
    	
    	// Starting at 2 skips the header at indexes 0 and 1.
    	int i = 2;
    	try {
	    	while(i < length) {
	    		// The check also reads data[i+1]. When i is the last index of the array, that read
	    		// throws, and the catch returns false as if nothing matched.
	    		if((data[i] == (byte) 0xFF) && (data[i + 1] == 0x55)) return true;
	    		i++;
	    	}
    	}
	catch(ArrayIndexOutOfBoundsException e) {
		return returnValue;
	}
	
    	return returnValue;
    }
    
    /*
     * Takes the data to be checked and the length of the data in the packet
     */
    public static byte[] getFirstPacketFromData(byte[] data, int length) {
    	// Scans for the next 0xFF 0x55. If none is found, i ends at length. For BAD_PACKET_1 with
    	// length 18, i stops at 8, so the result is the 8 bytes of ACK_FROM_DOCK.
    	int i = 1;
    	while(i < length) {
    		if((data[i] == (byte) 0xFF) && (data[i + 1] == 0x55)) break;
    		i++;
    	}
    	
    	byte[] returnData = null;
    	// When theActivity is null, the method returns null and does not store a length.
    	if(HomeActivity.theActivity == null)
    		Log.e("HexUtil:", "HomeActivity.theActivity was null.   Not good.");
    	else {
    		// This stores i on the activity as shared state. The first frame covers indexes 0 to
    		// i-1, and the remaining frames start at i.
    		HomeActivity.theActivity.firstPacketLength = i;
    		
	    	returnData = new byte[i];
	    	for(int j = 0; j < HomeActivity.theActivity.firstPacketLength; j++) returnData[j] = data[j];
    	}
    	
    	return returnData;
    }
    
    /*
     * Takes the data to be checked, the index at which to start the copying,
     * and the length of the data to be copied.
     */
    public static byte[] getRemainingPackets(byte[] data, int start, int length) {
    	// Copies data from index start up to length. For BAD_PACKET_1 with start 8 and length 18,
    	// it returns the 10-byte frame that begins 0xFF 0x55 0x06.
    	byte[] returnData = new byte[length - start];
    	
    	int i = start;
    	int j = 0;
    	
    	try {
    		while(i < length) {
    			returnData[j++] = data[i++];
    		}
    	}
    	catch(ArrayIndexOutOfBoundsException e) {
    		// If data is shorter than length, the bytes already copied are returned, and the tail
    		// of the result stays zero.
    		return returnData;
    	}
    	
    	return returnData;
    }

    /**
     * Returns an element-by-element copy, so changing the copy never changes the source.
     */
    public static byte[] getCopy(byte[] arrayToCopy) {
    	byte[] arrayToReturn = new byte[arrayToCopy.length];
    	
    	for(int i = 0; i < arrayToCopy.length; i++)
    		arrayToReturn[i] = arrayToCopy[i];
    	
    	return arrayToReturn;
    }
    
    /**
     * Fills in the last byte in place and returns the same array. Index 0 (the 0x55 lead byte) and
     * the slot itself are excluded from the sum.
     */
    public static byte[] setChecksum(byte[] data) {
        int checksum = 256;
	    // Adding signed bytes still gives the right low 8 bits. For example, 0xA5 counts as -91
	    // rather than 165, and the difference of 256 disappears in the byte cast.
	    for(int i = 1; i < (data.length - 1); i++)
	        checksum -= data[i];
	        
        data[data.length - 1] = (byte) checksum;

        return data;
    }

    /**
     * The hex digit for each 4-bit value, where index 10 gives 'A'.
     */
    private final static char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Formats the first length bytes as space-separated "0x" pairs. For example, {0x0A, 0xFF} with
     * length 2 gives "0x0A 0xFF", and length 0 gives "".
     */
    public static String bytesToHex(byte[] bytes, int length) {
        char[] hexChars = new char[length * 2];
        for (int j = 0; j < length; j++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so the shift gives a valid
            // table index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        // The regex splits the digit string into two-character groups, prefixes each with "0x" and
        // adds a space. trim then removes the final space.
        return new String(hexChars).replaceAll("..", "0x$0 ").trim();
    }
    
    /**
     * Formats a single byte the same way; for example, -1 gives "0xFF".
     */
    public static String byteToHex(byte b) {
        char[] hexChars = new char[2];
        int v = b & 0xFF;
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        
        return new String(hexChars).replaceAll("..", "0x$0 ").trim();
    }
}
