package com.hp.mx.core.wmiproxymanager;

import com.hp.mx.exceptions.MxException;

/**
 * No WMI proxy is stored under the id asked for.
 */
public class MxUndefinedWMIProxyException extends MxException
{
  /**
   * Checked, like every MxException, so callers must catch or declare it.
   */
  public MxUndefinedWMIProxyException(String message)
  {
    super(message);
  }
}
