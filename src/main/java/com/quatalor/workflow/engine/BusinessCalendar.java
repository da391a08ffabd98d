package com.quatalor.workflow.engine;

import java.util.HashSet;

import net.objectlab.kit.datecalc.common.DateCalculator;
import net.objectlab.kit.datecalc.common.DefaultHolidayCalendar;
import net.objectlab.kit.datecalc.common.WorkingWeek;
import net.objectlab.kit.datecalc.joda.JodaWorkingWeek;
import net.objectlab.kit.datecalc.joda.LocalDateBackwardHandler;
import net.objectlab.kit.datecalc.joda.LocalDateCalculator;
import net.objectlab.kit.datecalc.joda.LocalDateForwardHandler;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business calendar service which is used to adjust a given Local date and return a new
 * Local date based on what calendar the Date is based from and back/forward offset from
 * the supplied date.
 */
public class BusinessCalendar {

  private static final Logger LOGGER = LoggerFactory.getLogger(BusinessCalendar.class);
  private static BusinessCalendar instance;
  /* Define which day of the week is considered as a working day */
  private static final WorkingWeek WORKING_WEEK = new JodaWorkingWeek()
      .withWorkingDayFromDateTimeConstant(false, 6) // No Saturday
      .withWorkingDayFromDateTimeConstant(false, 7); // No Sunday

  private BusinessCalendar() {
  }

  public static BusinessCalendar getInstance() {
    if (instance == null) {
      instance = new BusinessCalendar();
    }
    return instance;
  }

  public LocalDate adjustBusinessDate(String calendarName, LocalDate originalDate, int dateIncrement) {
    DateCalculator<LocalDate> calculator;
    if (StringUtils.isBlank(calendarName)) {
      LOGGER.warn(
          "Unable to locate a business calendar with the name: {}. Date adjustment will be made without any business calendar",
          calendarName);
      return addDays(originalDate, dateIncrement);
    }
    /*
     * Holiday calendar without any holidays, valid from 1000 days before to 1000 days after
     * the original date. The forward or backward handler is chosen by the sign of the increment.
     */
    DefaultHolidayCalendar holidayCalendar = new DefaultHolidayCalendar(
        new HashSet<LocalDate>(),
        originalDate.minusDays(1000),
        originalDate.plusDays(1000)
    );

    if (dateIncrement >= 0) {
      calculator = new LocalDateCalculator(calendarName, originalDate, holidayCalendar, new LocalDateForwardHandler());
      calculator.setWorkingWeek(WORKING_WEEK);
    } else {
      calculator = new LocalDateCalculator(calendarName, originalDate, holidayCalendar, new LocalDateBackwardHandler());
      calculator.setWorkingWeek(WORKING_WEEK);
    }

    calculator.setCurrentBusinessDate(originalDate);
    calculator = calculator.moveByBusinessDays(dateIncrement);

    return calculator.getCurrentBusinessDate();
  }

  public LocalDate adjustFromToday(String businessCalendarId, int dateOffset) {
    return adjustBusinessDate(businessCalendarId, LocalDate.now(), dateOffset);
  }

  private static LocalDate addDays(LocalDate date, int numDays) {
    return date.plusDays(numDays);
  }

}
