package seltevo.billing.server.util;

import java.security.SecureRandom;

import ru.seltevo.common.ParameterMap;

/**
 * Генератор паролей договоров: пароль проходит ту же проверку, что и введённый вручную
 * (ключи password.length.min, password.length.max, password.chars).
 */
public class PswdGen
{
	private static final SecureRandom random = new SecureRandom();

	public static String generatePassword( ParameterMap setup )
	{
		int min = setup.getInt( "password.length.min", 5 );
		// A maximum below the minimum is raised to it.
		int max = Math.max( min, setup.getInt( "password.length.max", 10 ) );
		String chars = setup.get( "password.chars", "0123456789" );

		// Length is uniform in [min, max], e.g. 5..10 gives min + nextInt(6).
		int length = min + random.nextInt( max - min + 1 );
		StringBuilder result = new StringBuilder( length );
		for( int i = 0; i < length; i++ )
		{
			// An empty password.chars makes nextInt throw IllegalArgumentException.
			result.append( chars.charAt( random.nextInt( chars.length() ) ) );
		}
		return result.toString();
	}
}
