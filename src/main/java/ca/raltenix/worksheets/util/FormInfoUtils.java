package ca.raltenix.worksheets.util;

import ca.raltenix.worksheets.dto.FormItemSummary;
import ca.raltenix.worksheets.service.ItemManagerService;
import ca.raltenix.worksheets.service.impl.ItemManagerServiceImpl;

import java.util.List;

public class FormInfoUtils
{
  private static final ItemManagerService itemManagerService = ItemManagerServiceImpl.INSTANCE;

  // The number of completeable items that are not completed and still outstanding
  public static int getIncompleteCount(List<FormItemSummary> formItems)
  {
    int incompleteCount = 0;
    boolean anyOutstanding = false;
    // A null list throws. anyOutstanding is set once any item is outstanding and stays set after
    // that.
    for (FormItemSummary formItem : formItems)
    {
      if (itemManagerService.isCompleteable(formItem) && !formItem.isCompleted() && formItem.isOutstanding())
        incompleteCount++;

      if (anyOutstanding || formItem.isOutstanding())
        anyOutstanding = true;
    }

    // When no item is outstanding at all, the count is forced to 1. An empty list also returns 1.
    if (!anyOutstanding && incompleteCount == 0)
      incompleteCount = 1; // report at least one when no item is outstanding

    return incompleteCount;
  }

  public static int getTrueOutstandingCount(List<FormItemSummary> formItems)
  {
    int incompleteCount = 0;
    for (FormItemSummary formItem : formItems)
    {
      if (itemManagerService.isCompleteable(formItem) && !formItem.isCompleted() && formItem.isOutstanding())
        incompleteCount++;
    }
    return incompleteCount;
  }

  public static int getNoValueCount(List<FormItemSummary> formItems)
  {
    int emptyCount = 0;
    for (FormItemSummary formItem : formItems)
    {
      if (itemManagerService.isCompleteable(formItem) && !formItem.isCompleted())
        emptyCount++;
    }
    return emptyCount;
  }

  public static int getValueCount(List<FormItemSummary> formItems)
  {
    int count = 0;
    for (FormItemSummary formItem : formItems)
    {
      // Counts items with a reading, whether or not they are marked completed.
      if (itemManagerService.isCompleteable(formItem) && (formItem.getReading() != null))
        count++;
    }
    return count;
  }

  // the index is of the full list of items
  public static int getFirstIncompleteIndex(List<FormItemSummary> formItems)
  {
    int retValue = -1;
    // Returns -1 when every completeable item is complete or the list is empty.
    for (int i = 0; i < formItems.size(); i++)
    {
      FormItemSummary formItem = formItems.get(i);
      if (itemManagerService.isCompleteable(formItem) && !formItem.isCompleted())
      {
        retValue = i;
        break;
      }
    }

    return retValue;
  }

}
