/*
 * Checked exception adding no state, with the four usual constructors: none, message, message and
 * cause, or cause.
 */
package it.galsatia.redbitsdk.campaignmanagement;

public class EmptyCampaignListException extends Exception {
	
	private static final long serialVersionUID = -6505626795516114585L;

	public EmptyCampaignListException()
	{
	}
	
	public EmptyCampaignListException(String exception)
	{
		super(exception);
	}
	
	public EmptyCampaignListException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public EmptyCampaignListException(Throwable cause)
	{
		super(cause);
	}

}
