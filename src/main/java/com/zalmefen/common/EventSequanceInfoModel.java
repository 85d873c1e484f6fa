package com.zalmefen.common;

public class EventSequanceInfoModel 
{
	private static int sequence_no;
	private static int screen_sequence_number;
	/**
	 * @return the sequence_no
	 */
	public static int getSequence_no() 
	{
		return sequence_no;
	}
	/**
	 * @param sequence_no the sequence_no to set
	 */
	public static void setSequence_no(int sequence_no)
	{
		EventSequanceInfoModel.sequence_no = sequence_no;
	}
	/**
	 * @return the screen_sequence_number
	 */
	public static int getScreen_sequence_number() 
	{
		return screen_sequence_number;
	}
	/**
	 * @param screen_sequence_number the screen_sequence_number to set
	 */
	public static void setScreen_sequence_number(int screen_sequence_number) 
	{
		EventSequanceInfoModel.screen_sequence_number = screen_sequence_number;
	}
	
}
