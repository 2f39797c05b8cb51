package com.quaverel.app;

/**
 * The last state of the playlist manager's work, kept in its settings.
 */
public enum ManagerStatus {
  /**
   * Loading, expanding and saving each have a running state and an error state; loading and
   * expanding also have a cancelled state.
   */
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
