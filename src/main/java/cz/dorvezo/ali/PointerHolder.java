package cz.dorvezo.ali;

/**
 * 
 * Pointer holder class providing mechanism for freeing pointer owned by a java object.
 *
 */
public abstract class PointerHolder
{
  /**
   * Raised whenever a modification to read only object is attempted.
   */
  public static class ReadOnlyException extends IllegalArgumentException
  {
    private static final long serialVersionUID = 5618194214831028101L;

    public ReadOnlyException(String msg)
    {
    	super(msg);
    }

  }

  private long _pointer = 0;
	private int _type = 0;
	private Object _owner = 0;

	/**
	 * A function to be run when holder has to release an object pointed to.
	 */
	public abstract void release();

	/**
	 * Runs release when the collector finalizes the holder. A failure is logged. An error from
	 * logging itself is rethrown, and super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{

		try
		{
			release();
		}
		catch (Throwable t)
		{
			AndroidUtil.log("ali::PointerHolder", "release failed: " + t.toString());
		}
		finally
		{
			super.finalize();
		}
	}
}
