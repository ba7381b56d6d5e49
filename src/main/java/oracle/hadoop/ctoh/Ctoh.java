package oracle.hadoop.ctoh;

public final class Ctoh
{
  /** Copy to Hadoop Release Version */
  public final static String CTOH_VERSION_NUM = "3.1.2";

  private static final String CTOH_RELEASE = "Production";

  private static final String ORACLE_COPYRIGHT = "Copyright (c) 2016, 2017, Examplesoft and/or its affiliates. All rights reserved.";

  private static final String CTOH_BANNER = "The Copy to Hadoop feature of Examplesoft Big Data SQL 3.1.2 - Production";

  private static final String LINE_SEP = "\n";

  private static final String XML_COMMENT_START = "<!--";

  private static final String XML_COMMENT_END = "-->";

  /** helper := make sure this class will not be instantiated */
  private Ctoh()
  {
  }

  /**
   * Both banner methods replace this shared builder on every call and read it right away. The
   * field keeps no state between calls, and it is not guarded for concurrent callers.
   */
  private static StringBuilder s_banner = null;

  /**
   * Returns the Copy to Hadoop version number
   * 
   * @return a string with the form "[n].[n].[n]"
   */
  static String getCtohVersion()
  {
    return CTOH_VERSION_NUM;
  }

  /**
   * Returns the Copy to Hadoop release type
   * 
   * @return a string as defined in CTOH_RELEASE
   */
  static String getCtohRelease()
  {
    return CTOH_RELEASE;
  }

  /**
   * Get the header of the CTOH banner, with the product name, version and
   * release type
   * @return the unadorned header string
   */
  static String getBannerHeader()
  {
    return CTOH_BANNER;
  }

  /**
   * Gets the copyright notice for this code base.
   *
   * @return the unadorned copyright string
   */
  static String getCopyright()
  {
    return ORACLE_COPYRIGHT;
  }

  /**
   * Gets the Copy to Hadoop banner text
   * 
   * The banner is used to print the Copy to Hadoop version information
   * 
   * @param prefix - text to be prepended to each line of output
   * @return - the Copy to Hadoop banner
   */
  static String getBanner(String prefix)
  {
    // A null prefix is treated as "" so that the banner still builds.
    prefix = (prefix == null ? "" : prefix);

    final String header = getBannerHeader();
    final String copyright = getCopyright();

    // The size counts four prefixes, because the prefix is written at the start of four lines.
    final int bufferSize = prefix.length() * 4 + header.length() + copyright.length() + LINE_SEP.length() * 4;

    s_banner = new StringBuilder(bufferSize);

    s_banner.append(prefix).append(header);
    s_banner.append(LINE_SEP).append(prefix).append(LINE_SEP);

    s_banner.append(prefix).append(copyright);
    s_banner.append(LINE_SEP).append(prefix).append(LINE_SEP);

    return s_banner.toString();
  }

  /**
   * Gets the banner enclosed in an XML comment block.
   * 
   * @return - the Copy to Hadoop banner in an XML format file
   */
  static String getXMLCommentBanner()
  {
    // The size allows for six line separators, though only five are appended; this is only a size
    // hint.
    final int bufferSize = XML_COMMENT_START.length() + LINE_SEP.length() * 6 + getBannerHeader().length()
        + getCopyright().length() + XML_COMMENT_END.length();

    s_banner = new StringBuilder(bufferSize);

    s_banner.append(XML_COMMENT_START).append(LINE_SEP);

    s_banner.append(getBannerHeader()).append(LINE_SEP).append(LINE_SEP);

    s_banner.append(getCopyright());
    s_banner.append(LINE_SEP).append(LINE_SEP);

    s_banner.append(XML_COMMENT_END).append(LINE_SEP);

    return s_banner.toString();
  }

}
