package com.dordera.yunniunet.store.http.status;

public class ErrorCodeChecker {

  /**
   * Whether the status code is a token error.
   */
  public static boolean isTokenError(String status){

    // Exact string match only, so "510" or " -510" give false. A null status throws
    // NullPointerException.
    if(status.equals("-510")
        || status.equals("-551")
        || status.equals("-552")
        || status.equals("-553")
        || status.equals("-554")){
      return true;
    }else{
      return false;
    }
  }
}
