/*
 * Reads stubs/portal/data/configuration.xml, parses it with Simple XML's Persister into
 * FSMConfiguration, and walks the premises and forms, collecting their ids and enum values into
 * sets. Action and range ids are gathered again for each form, so range parts, action parameters
 * and checklist temperature items may only point at ids in the same form. Enum coverage is
 * asserted after all forms are read. The form-premise, schedule-premise and user-premise link
 * lists are then checked against the collected id sets.
 */
package ca.raltenix.worksheets.domain.xml.portal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ca.raltenix.worksheets.enums.ActionTypeEnum;
import ca.raltenix.worksheets.enums.FormItemTypeEnum;
import ca.raltenix.worksheets.enums.FormTypeEnum;
import ca.raltenix.worksheets.enums.ParameterTypeEnum;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/**
 * The portal stand-in's configuration parses as the sync parses it (a Persister reading
 * FSMConfiguration from the downloaded text), with every list filled, and holds what the other
 * jobs run on: each form and item type, each range action, and ids that point at what exists.
 */
public class FSMConfigurationTest {

    @Test
    public void standInConfigurationParsesWithEveryPart() throws Exception {
        // The path is relative to the working directory, so the tests must run from where stubs/
        // resolves.
        String xml = FileUtils.readFileToString(new File("stubs/portal/data/configuration.xml"), StandardCharsets.UTF_8);
        FSMConfiguration config = new Persister().read(FSMConfiguration.class, xml);

        Set<Long> premiseIds = new HashSet<Long>();
        for (PremiseXML premise : config.getPremises()) {
            premiseIds.add(premise.getId());
            assertNotNull(premise.getName());
        }
        // At least two distinct premise ids are needed; duplicate ids collapse in the set.
        assertTrue(premiseIds.size() >= 2);

        Set<Long> formIds = new HashSet<Long>();
        Set<Long> scheduleIds = new HashSet<Long>();
        EnumSet<FormTypeEnum> formTypes = EnumSet.noneOf(FormTypeEnum.class);
        EnumSet<FormItemTypeEnum> itemTypes = EnumSet.noneOf(FormItemTypeEnum.class);
        EnumSet<ActionTypeEnum> actionTypes = EnumSet.noneOf(ActionTypeEnum.class);
        EnumSet<ParameterTypeEnum> parameterTypes = EnumSet.noneOf(ParameterTypeEnum.class);
        for (FormXML form : config.getForms()) {
            formIds.add(form.getId());
            // valueOf throws IllegalArgumentException for a type string with no matching constant,
            // which fails the test.
            formTypes.add(FormTypeEnum.valueOf(form.getType()));
            // Rebuilt for each form, so references are checked only against that form's own
            // actions.
            Set<Long> actionIds = new HashSet<Long>();
            for (ActionXML action : form.getActions()) {
                actionIds.add(action.getId());
                actionTypes.add(ActionTypeEnum.valueOf(action.getType()));
            }
            Set<Long> rangeIds = new HashSet<Long>();
            for (TemperatureRangeXML range : form.getTemperatureRanges()) {
                rangeIds.add(range.getId());
                // Every range must have at least one part.
                assertFalse(range.getTemperatureRangeParts().isEmpty());
                for (TemperatureRangePartXML part : range.getTemperatureRangeParts()) {
                    // A part may have no action; if it has one, the id must name an action in this
                    // form.
                    assertTrue(part.getActionId() == null || actionIds.contains(part.getActionId()));
                }
            }
            for (ActionXML action : form.getActions()) {
                // getActionParameters may be null, and the action is skipped then.
                if (action.getActionParameters() != null) {
                    for (ActionParameterXML parameter : action.getActionParameters()) {
                        assertTrue(parameter.getLinkActionId() == null || actionIds.contains(parameter.getLinkActionId()));
                    }
                }
            }
            for (ChecklistItemXML item : form.getChecklistItems()) {
                itemTypes.add(FormItemTypeEnum.valueOf(item.getChecklistItemType()));
                if (item.getTemperatureItems() != null) {
                    // Only the first temperature item's range id is checked against this form's
                    // ranges.
                    assertTrue(rangeIds.contains(item.getTemperatureItems().get(0).getTempRangeId()));
                }
                if (item.getChecklistItemParameters() != null) {
                    for (ChecklistItemParameterXML parameter : item.getChecklistItemParameters()) {
                        // fromString returns unknown for names with no constant instead of
                        // throwing; the assertion after the loop rules that out.
                        parameterTypes.add(ParameterTypeEnum.fromString(parameter.getChecklistItemParameterType()));
                    }
                }
            }
            if (form.getSchedules() != null) {
                for (ScheduleXML schedule : form.getSchedules()) {
                    scheduleIds.add(schedule.getId());
                    // Both times must be two-digit HH:mm such as 07:30; the pattern does not check
                    // the ranges of hours or minutes.
                    assertTrue(schedule.getStartTime().matches("\\d\\d:\\d\\d") && schedule.getEndTime().matches("\\d\\d:\\d\\d"));
                    // Days must be between 1 and 127 inclusive, so a value of 0 is rejected.
                    assertTrue(schedule.getDays() > 0 && schedule.getDays() < 128);
                }
            }
        }
        // Every FormTypeEnum constant must appear in some form.
        assertEquals(EnumSet.allOf(FormTypeEnum.class), formTypes);
        // Every item type except TEMPERATURE_POWER must appear; TEMPERATURE_POWER may be present
        // or absent, and likewise CORRECTIVE_ACTION_LIST for actions below.
        assertTrue(itemTypes.containsAll(EnumSet.complementOf(EnumSet.of(FormItemTypeEnum.TEMPERATURE_POWER))));
        assertTrue(actionTypes.containsAll(EnumSet.complementOf(EnumSet.of(ActionTypeEnum.CORRECTIVE_ACTION_LIST))));
        assertTrue(parameterTypes.containsAll(EnumSet.of(ParameterTypeEnum.ITEM, ParameterTypeEnum.DEFAULT_VALUE, ParameterTypeEnum.REQUIRED)));
        assertFalse(parameterTypes.contains(ParameterTypeEnum.unknown));
        assertFalse(scheduleIds.isEmpty());

        // Each link may only refer to ids collected above.
        for (FormPremiseXML link : config.getFormPremises()) {
            assertTrue(formIds.contains(link.getFormId()) && premiseIds.contains(link.getPremiseId()));
        }
        for (SchedulePremiseXML link : config.getSchedulePremises()) {
            assertTrue(scheduleIds.contains(link.getScheduleId()) && premiseIds.contains(link.getPremiseId()));
        }
        Set<String> users = new HashSet<String>();
        for (UserPremiseXML link : config.getUserPremises()) {
            users.add(link.getUsername());
            assertTrue(premiseIds.contains(link.getPremiseId()));
        }
        // user1 and user2 must each be linked to at least one premise.
        assertTrue(users.containsAll(java.util.Arrays.asList("user1", "user2")));
        // Only the first form's version number is checked; a null version would make intValue
        // throw.
        assertNotEquals(0, config.getForms().get(0).getVersionNumber().intValue());
    }
}
