/*
 * Contract for reading a schedule by job uid and module and writing it back.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.DisScheduleDto;

public interface DisScheduleDao {	
	DisScheduleDto getSchedule(String jobUid, String disModule) 
			throws AuthenticationDataException;
	
	int updateSchedule(DisScheduleDto scheduleDto) 
			throws AuthenticationDataException;
}
