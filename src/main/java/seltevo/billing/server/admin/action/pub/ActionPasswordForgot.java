/*
 * Handles a forgotten password request when both a contract title and an e-mail are posted. It
 * finds the contract, reads its stored e-mail and checks the posted address against it. It then
 * stores a one-time password and mails a link carrying it. Each failed step adds an error element
 * with its id and skips the rest, while success adds an ok element. How the password is keyed
 * depends on the auth mode for module 0 in web.auth.modes, and forgot.xsl is set in every case.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.PasswordManager;
import seltevo.billing.server.util.MailMsg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

/**
 * Восстановление доступа к статистике по логину и паролю по e-mail.
 */
public class ActionPasswordForgot extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        String paramEmail = getParameter( "email" );
        String paramContract = getParameter( "contract" );

        // Without both parameters no check runs and the page just shows the form.
        if( paramContract != null && paramEmail != null ) {
            Contract contract = new ContractManager( con ).getContractByTitle( paramContract );

            // проверим номер договора
            if( contract == null ) {
            	Element errorElement = createElement(rootNode, "error");
                errorElement.setAttribute("id", "contractNotFound");
                errorElement.setAttribute("userName", paramContract );
            } else {
                String email = null;
                // прочитаем соответствующий параметр по номеру
                int paramId = setup.getInt( "contract.password.forgot.email.param.id", -1 );

                // можно настраивать на определенный параметр
                if( paramId < 0 ) {
                	Element errorElement = createElement(rootNode, "error");
                    errorElement.setAttribute("id", "emailNotFound");
                    errorElement.setAttribute("userName", contract.getTitle());
                } else {
                    email = new ContractParameterManager( con ).getStringParam( contract.getId(), paramId );

                    // поищем в обычных параметрах
                    if( email == null ) {
                        String query = "SELECT email FROM contract_parameter_type_3 WHERE cid=? AND pid=?";
                        PreparedStatement ps = con.prepareStatement( query );
                        ps.setInt( 1, contract.getId() );
                        ps.setInt( 2, paramId );
                        ResultSet rs = ps.executeQuery();
                        while( rs.next() ) {
                            email = rs.getString( 1 );
                        }
                        rs.close();
                        ps.close();
                    }
                }

                // email не найден
                if( email == null ) {
                	Element errorElement = createElement(rootNode, "error");
                    errorElement.setAttribute("id", "emailNotFound");
                    errorElement.setAttribute("userName", contract.getTitle());
                } else if( paramEmail == null || !checkEmail( paramEmail, email ) ) {
                	Element errorElement = createElement(rootNode, "error");
                    errorElement.setAttribute("id", "emailNotValid");
                    errorElement.setAttribute("userName", contract.getTitle());
                    errorElement.setAttribute("email", paramEmail );
                } else {
                    PasswordManager passwordManager = new PasswordManager( con );

                    // Lifetime of the one-time password, 24 hours unless configured; the same
                    // number fills {hour} in the mail text.
                    long passwordExpireHour = setup.getLong( "contract.password.forgot.expire.hour", 24 );
                    String emailLink = setup.get( "contract.password.forgot.link", "http://localhost:8080/bgbilling/webexecuter?action=ChangePassword&mid=contract" );
                    String emailSubject = setup.get( "contract.password.forgot.email.subject", "Восстановление пароля" );
                    String emailText = setup.get( "contract.password.forgot.email.body", "Для восстановления пароля к серверу статистики по договору {contract} - перейдите по ссылке ниже (в течении {hour} часов) и смените пароль." );

                    String charArray = setup.get( "contract.password.forgot.char.array", "1234567890QWERTYUIOPLKJHGFDSAZXCVBNMqwertyuioplkjhgfdsazxcvbnm" );
                    // The one-time password is built from the configured character set.
                    String password = passwordManager.getOncePassword( charArray );

                    Map<Integer, Integer> authModes = new HashMap<Integer, Integer>();
                    // The setting is a ';'-separated list of module:mode pairs, so '0:1;3:2' gives
                    // module 0 mode 1. Pairs without exactly one colon are skipped, and
                    // non-numeric parts become 0.
                    String modes = setup.get( "web.auth.modes", null );
                    if( modes != null ) {
                        String[] parts = modes.split( ";" );
                        for( int i = 0; i < parts.length; i++ ) {
                            String[] mid_mode = parts[i].split( ":" );
                            if( mid_mode.length == 2 ) {
                                authModes.put( Utils.parseInt( mid_mode[0].trim(), 0 ), Utils.parseInt( mid_mode[1].trim(), 0 ) );
                            }
                        }
                    }

                	Integer authMode = authModes.get( 0 );
                    // Only modes 1 and 2 pass. A missing entry for module 0, or any other value,
                    // stops here without storing a password or sending mail.
                    if( authMode == null || authMode <= 0 || 3 <= authMode ) {
                    	Element errorElement = createElement(rootNode, "error");
                        errorElement.setAttribute("id", "authModeNotSetByContract");
                        errorElement.setAttribute("userName", contract.getTitle());
                        errorElement.setAttribute("email", paramEmail );
                    } else {
                        if( authMode == 1 ) {
                            // Mode 1 keys the password by the contract title, calling
                            // deleteByContract for that key before adding the new password with
                            // its expiry.
                            passwordManager.deleteByContract( contract.getTitle() );
                            passwordManager.addPassword( contract.getTitle(), passwordExpireHour, password );
                        } else if( authMode == 2 ) {
                            // Mode 2 keys the password by the value of a contract text parameter
                            // whose id comes from the setup.
                            paramId = setup.getInt( "web.auth.contract.text.parameter", 0 );
                            if( paramId > 0 ) {
                                String value = new ContractParameterManager( con ).getStringParam( contract.getId(), paramId );
                                passwordManager.deleteByContract( value );
                                passwordManager.addPassword( value, passwordExpireHour, password );
                            } else {
                                log.error( "Not set parameter 'web.auth.contract.text.parameter' in config!" );
                            }
                        }

                        // Fills the {contract} and {hour} placeholders of the configured body.
                        emailText = emailText.replaceAll( "\\{contract\\}", contract.getTitle() );
                        emailText = emailText.replaceAll( "\\{hour\\}", String.valueOf( passwordExpireHour ) );

                        // passwordOnce is appended after '&', so the configured link needs to
                        // already hold a query string, as the default does.
                        new MailMsg( setup ).sendMessage( email, emailSubject, emailText + "\n" + emailLink + "&passwordOnce=" + password );

                        createElement( rootNode, "ok" );
                    }
                }
            }
        }

        rootNode.setAttribute( "xslt", "forgot.xsl" );
    }

    /**
     * Compares case-insensitively against each line of the stored value. A line matches if it
     * equals the posted address or contains it in angle brackets, as in a line of the form Name
     * <address>. A null on either side gives false.
     */
    private boolean checkEmail( String emailFromRequst, String emailFromDB ) {
        boolean res = false;

        if( emailFromRequst != null && emailFromDB != null ) {
            StringTokenizer st = new StringTokenizer( emailFromDB, "\n" );
            emailFromRequst = emailFromRequst.toLowerCase();
            while( st.hasMoreTokens() ) {
                String email = st.nextToken().toLowerCase();

                res = email.equals( emailFromRequst ) || email.indexOf( "<" + emailFromRequst + ">" ) > -1;
                if( res ) {
                    break;
                }
            }
        }

        return res;
    }
}
