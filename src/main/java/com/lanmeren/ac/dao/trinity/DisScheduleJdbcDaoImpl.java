/*
 * Reads, inserts and updates schedule rows over a JDBC connection held by the base class, using
 * three SQL strings built once at class load. getSchedule looks a row up by job name and group and
 * marks the returned object as persisted. updateSchedule uses that flag to choose between an
 * UPDATE keyed by the schedule UUID and a private INSERT of all columns, and the insert sets the
 * flag once it succeeds. Every SQLException is rethrown wrapped in AuthenticationDataException.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.DisScheduleDto;
import com.lanmeren.ac.metadata.trinity.DisScheduleColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

public class DisScheduleJdbcDaoImpl extends JdbcDaoImpl implements DisScheduleDao {
	/**
	 * Selects every column and filters on job name and group. getSchedule binds job name as
	 * parameter 1 and job group as parameter 2, and reads the eight result columns by position, so
	 * both orders must follow the column enum.
	 */
	private static final String SQL_SELECT_DISSCHEDULE =
		SqlStmtGenerator.generateSelectSql(
			TrinityTableEnum.DISSCHEDULE,
			EnumSet.allOf(DisScheduleColumnDefinition.class),
			EnumSet.of(DisScheduleColumnDefinition.JOBNAME, DisScheduleColumnDefinition.JOBGROUP),
			EnumSet.noneOf(DisScheduleColumnDefinition.class),
			false);
	private static final String SQL_INSERT_DISSCHEDULE =
		SqlStmtGenerator.generateInsertSql(
			TrinityTableEnum.DISSCHEDULE,
			EnumSet.allOf(DisScheduleColumnDefinition.class));
	/**
	 * Sets seven columns and keys on the schedule UUID, which updateSchedule binds last, as
	 * parameter 8.
	 */
	private static final String SQL_UPDATE_DISSCHEDULE =
		SqlStmtGenerator.generateUpdateSql(
			TrinityTableEnum.DISSCHEDULE,
			EnumSet.of(DisScheduleColumnDefinition.JOBNAME
					, DisScheduleColumnDefinition.DESCRIPTION
					, DisScheduleColumnDefinition.ACTIVATE
					, DisScheduleColumnDefinition.JOBGROUP
					, DisScheduleColumnDefinition.CRONEXPRESSION
					, DisScheduleColumnDefinition.JOBTYPE
					, DisScheduleColumnDefinition.XMLDATA),
			EnumSet.of(DisScheduleColumnDefinition.SCHEDULEUUID));

	public DisScheduleJdbcDaoImpl(Connection connection) {
		super(connection);
	}

	@Override
	public DisScheduleDto getSchedule( String jobname, String jobgroup ) throws AuthenticationDataException {
		try ( PreparedStatement pstmt = connection.prepareStatement( SQL_SELECT_DISSCHEDULE ) ) {
			pstmt.setString( 1, jobname );
			pstmt.setString( 2, jobgroup );
			try ( ResultSet resultSet = pstmt.executeQuery() ) {
				commit();
				// Only the first matching row is used; when none matches, the method falls through
				// to return null.
				if ( resultSet.next() ) {
					DisScheduleDto schedule = new DisScheduleDto();
					schedule.setScheduleuuid( resultSet.getString( 1 ) );
					schedule.setJobname( resultSet.getString( 2 ) );
					schedule.setDescription( resultSet.getString( 3 ) );
					schedule.setActivate( resultSet.getString( 4 ) );
					schedule.setJobgroup( resultSet.getString( 5 ) );
					schedule.setCronexpression( resultSet.getString( 6 ) );
					schedule.setJobtype( resultSet.getString( 7 ) );
					schedule.setXmldata( resultSet.getString( 8 ) );
					// Marking the object persisted makes a later updateSchedule issue an UPDATE
					// rather than an INSERT.
					schedule.setPersisted( true );

					return schedule;
				}
			}

			return null;
		} catch ( SQLException e ) {
			throw new AuthenticationDataException( e );
		}
	}

	/**
	 * Binds all eight columns in the order scheduleuuid, jobname, description, activate, jobgroup,
	 * cronexpression, jobtype, xmldata and returns the driver's row count; if executeUpdate
	 * throws, the persisted flag stays false.
	 */
	private int insertSchedule( DisScheduleDto dto ) throws AuthenticationDataException {
		try ( PreparedStatement pstmt = connection.prepareStatement( SQL_INSERT_DISSCHEDULE ) ) {
			int parameterIndex = 1;
			pstmt.setString( parameterIndex++, dto.getScheduleuuid() ); // scheduleuuid
			pstmt.setString( parameterIndex++, dto.getJobname() ); // jobname
			pstmt.setString( parameterIndex++, dto.getDescription() ); // description
			pstmt.setString( parameterIndex++, dto.getActivate() ); // activate
			pstmt.setString( parameterIndex++, dto.getJobgroup() ); // jobgroup
			pstmt.setString( parameterIndex++, dto.getCronexpression() ); // cronexpression
			pstmt.setString( parameterIndex++, dto.getJobtype() ); // jobtype
			pstmt.setString( parameterIndex++, dto.getXmldata() ); // xmldata

			int result = pstmt.executeUpdate();
			dto.setPersisted( true );
			return result;
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
	}

	@Override
	public int updateSchedule( DisScheduleDto dto ) throws AuthenticationDataException {
		/* If isPersisted flag of "false" indicates this transient instance has not save into the database,
	         in that case, we should insert this data into database instead of update */
		if ( !dto.isPersisted() )
			return insertSchedule( dto );

		// For a persisted object the seven set columns are bound first and the UUID last. The
		// result is 0 when no row has that UUID, and a changed job name or group is written as
		// well, so later lookups need the new pair.
		try ( PreparedStatement pstmt = connection.prepareStatement( SQL_UPDATE_DISSCHEDULE ) ) {
			int parameterIndex = 1;
			pstmt.setString( parameterIndex++, dto.getJobname() ); // jobname
			pstmt.setString( parameterIndex++, dto.getDescription() ); // description
			pstmt.setString( parameterIndex++, dto.getActivate() ); // activate
			pstmt.setString( parameterIndex++, dto.getJobgroup() ); // jobgroup
			pstmt.setString( parameterIndex++, dto.getCronexpression() ); // cronexpression
			pstmt.setString( parameterIndex++, dto.getJobtype() ); // jobtype
			pstmt.setString( parameterIndex++, dto.getXmldata() ); // xmldata
			pstmt.setString( parameterIndex++, dto.getScheduleuuid() ); // scheduleuuid

			return pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
	}
}
