package com.galrotia.pcftc;

/**
 * Buffers written bytes and passes them on one CR- or LF-terminated line at a time. Any line whose
 * name before "=" is expirationDate4Password, ignoring case, is dropped.
 */
public class ConfigViewFilterOutputStream extends java.io.FilterOutputStream
{

  public ConfigViewFilterOutputStream(java.io.OutputStream out)
  {
    super(out);
    bytes = new java.util.ArrayList<Byte>();
  }

  @Override
  public void close() throws java.io.IOException
  {

    // Final Flush:

    doFilter();

    // Bytes after the last line end never formed a complete line, so they are written out here as
    // they are, without filtering.
    if (bytes.size() > 0)
    {

      for (int i = 0; i < bytes.size(); ++i)
      {
        super.write(bytes.get(i).byteValue());
      }
      bytes.clear();

    }

    super.close();

  }

  @Override
  public void write(byte[] b) throws java.io.IOException
  {
    if (b == null) return;
    if (b.length <= 0) return;

    for (int i = 0; i < b.length; ++i)
    {
      bytes.add(Byte.valueOf(b[i]));
    }
    doFilter();
  }

  @Override
  public void write(byte[] b, int off, int len) throws java.io.IOException
  {
    if (b == null) return;
    if (b.length <= 0) return;
    if (len == 0) return;

    // Copies at most len bytes and stops early at the end of the array.
    for (int i = off; ((i < b.length) && ((i - off) < len)); ++i)
    {
      bytes.add(Byte.valueOf(b[i]));
    }

    doFilter();

  }

  @Override
  public void write(int b) throws java.io.IOException
  {

    bytes.add(Byte.valueOf((byte) b));

    doFilter();

  }


  /**
   * A CR or an LF ends a line. The whole run of CR/LF bytes that ends it is written or dropped
   * together with the line.
   */
  protected void doFilter() throws java.io.IOException
  {

    // Empty the buffer as appropriate:

    int crIndex = -1;
    int equalIndex = -1;

    byte[] nameBytes = null;
    String name = null;



    while ((bytes.size() >= 0) && (crIndex = Math.max(bytes.indexOf(cr), bytes.indexOf(lf))) > -1)
    {

      if (crIndex > -1)
      {
        // Find the first occurrence of "="
        equalIndex = bytes.indexOf(equals);

        // With no "=" left anywhere in the buffer, the line passes through unchanged.
        if (equalIndex == -1)
        {
          // Dump until CR and CR and LF
          while ((bytes.size() > 0) && (!bytes.get(0).equals(cr)) && (!bytes.get(0).equals(lf)))
          {
            super.write(bytes.remove(0).byteValue());
          }
          while ((bytes.size() > 0) && ((bytes.get(0).equals(cr)) || (bytes.get(0).equals(lf))))
          {
            super.write(bytes.remove(0).byteValue());
          }

          continue;

        }
        else
        {
          // Get "name"
          nameBytes = new byte[equalIndex];
          for (int i = 0; i < equalIndex; ++i)
          {
            nameBytes[i] = bytes.get(i).byteValue();
          }
          // The name is every byte before "=", decoded with the platform charset. Spaces count, so
          // "expirationDate4Password =x" does not match.
          name = new String(nameBytes);

          if (name.equalsIgnoreCase("expirationDate4Password"))
          {
            // Do nothing...dump until CR and CR and LF
            while ((bytes.size() > 0) && (!bytes.get(0).equals(cr)) && (!bytes.get(0).equals(lf)))
            {
              bytes.remove(0);
            }
            while ((bytes.size() > 0) && ((bytes.get(0).equals(cr)) || (bytes.get(0).equals(lf))))
            {
              bytes.remove(0);
            }
          }
          else
          {
            // Write out until CR and CR and LF
            while ((bytes.size() > 0) && (!bytes.get(0).equals(cr)) && (!bytes.get(0).equals(lf)))
            {
              super.write(bytes.remove(0).byteValue());
            }
            while ((bytes.size() > 0) && ((bytes.get(0).equals(cr)) || (bytes.get(0).equals(lf))))
            {
              super.write(bytes.remove(0).byteValue());
            }

          }


          continue;

        }

      }
    }

  }


  java.util.ArrayList<Byte> bytes = null;

  /**
   * ASCII CR, LF and "=" as Byte objects, so that ArrayList.indexOf and equals can match the
   * buffered elements.
   */
  protected static final Byte cr = new Byte((byte) 13);
  protected static final Byte lf = new Byte((byte) 10);
  protected static final Byte equals = new Byte((byte) 61);
}
