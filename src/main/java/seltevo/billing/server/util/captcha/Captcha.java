package seltevo.billing.server.util.captcha;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Picture code for the subscriber's web cabinet after the request limit is reached:
 * {@link #captcha} makes a new code, keeps it in the session and writes it as a PNG picture,
 * {@link #validate} checks the code typed by the subscriber. A code can be checked once.
 */
public class Captcha
{
	private static final Logger log = Logger.getLogger( Captcha.class );

	/** Session attribute holding the expected code. */
	public static final String SESSION_ATTRIBUTE = "captcha_code";

	private static final int LENGTH = 5;
	private static final int WIDTH = 150;
	private static final int HEIGHT = 50;

	/**
	 * No 0 or 1 among the digits.
	 */
	private static final String DIGITS = "23456789";
	/** Letters and digits that can not be mixed up with each other. */
	private static final String LETTERS_AND_DIGITS = "ABCDEFGHJKLMNPRSTUVWXYZ23456789";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Makes a new code, stores it in the session and writes its picture to the response.
	 *
	 * @param useLetters false - the code has digits only, true - capital latin letters and digits
	 */
	public static void captcha( HttpServletRequest request, HttpServletResponse response, HttpSession session, boolean useLetters )
	{
		String chars = useLetters ? LETTERS_AND_DIGITS : DIGITS;
		StringBuilder code = new StringBuilder( LENGTH );
		for( int i = 0; i < LENGTH; i++ )
		{
			code.append( chars.charAt( random.nextInt( chars.length() ) ) );
		}
		// Stored before drawing, so the session holds the new code even if the picture can not be
		// written.
		session.setAttribute( SESSION_ATTRIBUTE, code.toString() );

		BufferedImage image = draw( code.toString() );

		response.setContentType( "image/png" );
		// No caching, so the browser fetches a new picture matching the code now in the session.
		response.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
		response.setHeader( "Pragma", "no-cache" );
		// An expiry at the epoch means already expired.
		response.setDateHeader( "Expires", 0 );
		try
		{
			OutputStream out = response.getOutputStream();
			ImageIO.write( image, "png", out );
			out.flush();
		}
		catch( IOException e )
		{
			// Write errors are only logged; the code stays in the session.
			log.error( "Can't write captcha: " + e.getMessage(), e );
		}
	}

	/**
	 * True if the code equals the one stored in the session (case is ignored). The stored code is
	 * removed by every check that has a code to check, so it can not be guessed repeatedly.
	 */
	public static boolean validate( String code, HttpServletRequest request, HttpSession session )
	{
		// A blank answer is refused without consuming the stored code.
		if( session == null || code == null || code.trim().length() == 0 )
		{
			return false;
		}
		Object expected = session.getAttribute( SESSION_ATTRIBUTE );
		// Removed before comparing, so a wrong answer also uses up the code; later checks fail
		// until a new picture is made.
		session.removeAttribute( SESSION_ATTRIBUTE );
		return expected instanceof String && ( (String)expected ).equalsIgnoreCase( code.trim() );
	}

	private static BufferedImage draw( String code )
	{
		BufferedImage image = new BufferedImage( WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = image.createGraphics();
		try
		{
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			g.setColor( Color.WHITE );
			g.fillRect( 0, 0, WIDTH, HEIGHT );

			// noise lines
			for( int i = 0; i < 8; i++ )
			{
				// Noise lines use light colours (150..229 per channel) and are drawn before the
				// text, so the characters stay on top and readable.
				g.setColor( new Color( 150 + random.nextInt( 80 ), 150 + random.nextInt( 80 ), 150 + random.nextInt( 80 ) ) );
				g.setStroke( new BasicStroke( 1 + random.nextInt( 2 ) ) );
				g.drawLine( random.nextInt( WIDTH ), random.nextInt( HEIGHT ), random.nextInt( WIDTH ), random.nextInt( HEIGHT ) );
			}

			Font font = new Font( Font.SANS_SERIF, Font.BOLD, 30 );
			// With 5 characters step is (150 - 20) / 5 = 26, so characters start at x 10, 36, 62,
			// 88 and 114.
			int step = ( WIDTH - 20 ) / code.length();
			for( int i = 0; i < code.length(); i++ )
			{
				AffineTransform transform = new AffineTransform();
				// Tilt of up to 0.3 radian either way per character.
				transform.rotate( ( random.nextDouble() - 0.5 ) * 0.6 );
				g.setFont( font.deriveFont( transform ) );
				// Dark text (0..99 per channel) against the light noise.
				g.setColor( new Color( random.nextInt( 100 ), random.nextInt( 100 ), random.nextInt( 100 ) ) );
				// Baseline y varies from 31 to 38.
				g.drawString( String.valueOf( code.charAt( i ) ), 10 + i * step, 35 + random.nextInt( 8 ) - 4 );
			}
		}
		finally
		{
			g.dispose();
		}
		return image;
	}
}
